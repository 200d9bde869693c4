/*
 * Keeps three Float readings (level, temperature and pressure) in package-visible fields, which
 * the constructor stores as given, nulls included.
 */
package com.zalveno.flite;

public class Flite {
    Float level;
    Float temperature;
    Float pressure;

    Flite(Float level, Float temperature, Float pressure){
        this.level = level;
        this.temperature = temperature;
        this.pressure = pressure;
    }
}
