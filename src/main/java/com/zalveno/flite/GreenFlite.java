/*
 * Thin subtype of Flite that passes a level, temperature and pressure straight to its parent.
 */
package com.zalveno.flite;

public class GreenFlite extends Flite{

    protected GreenFlite(Float level, Float temperature, Float pressure) {
        super(level, temperature, pressure);
    }
}
