// Controller stand-in: reports one keg controller to the back end as the device would, through the
// Parse REST API with the master key. It creates the FliteController with the given GUID and name
// (or finds it, when it has reported before), adds a series of BlackFlite readings through the
// relation blackFliteRelations, and sets the controller's last values to the last reading.
// Usage: node controller.js GUID NAME [READINGS]
const [guid, name, count = '12'] = process.argv.slice(2);
const base = 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': process.env.FLITE_APP_ID || 'flite',
  'X-Parse-Master-Key': process.env.FLITE_MASTER_KEY || 'flite-master-key',
  'Content-Type': 'application/json',
};

async function call(method, path, body) {
  const res = await fetch(base + path, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

async function main() {
  if (!guid || !name) throw new Error('usage: node controller.js GUID NAME [READINGS]');
  const where = encodeURIComponent(JSON.stringify({ GUID: guid }));
  const found = (await call('GET', `/classes/FliteController?where=${where}&limit=1`)).results[0];
  const controller = found || await call('POST', '/classes/FliteController', {
    name, GUID: guid, hasBlack: true, hasBlue: false, hasRed: false, hasGreen: false, metricEnabled: false,
    blackFliteHiLevelSP: 5, blackFliteLoLevelSP: 1, blackFliteHiTempSP: 45, blackFliteLoTempSP: 33,
    blackFliteHiPSISP: 15, blackFliteLoPSISP: 8,
    blackFliteHiLevelEnable: false, blackFliteLoLevelEnable: true, blackFliteHiTempEnable: true,
    blackFliteLoTempEnable: false, blackFliteHiPSIEnable: true, blackFliteLoPSIEnable: false,
  });
  // A keg being drawn off: the level falls a quarter gallon a reading, temperature and pressure drift.
  const readings = [];
  for (let i = 0; i < Number(count); i++) {
    const reading = { level: Math.max(0, 5 - 0.25 * i), temperature: 36 + (i % 4) * 0.5, pressure: 12 + (i % 3) * 0.5 };
    readings.push({ ...reading, objectId: (await call('POST', '/classes/BlackFlite', reading)).objectId });
  }
  const last = readings[readings.length - 1];
  await call('PUT', `/classes/FliteController/${controller.objectId}`, {
    blackFliteRelations: {
      __op: 'AddRelation',
      objects: readings.map((r) => ({ __type: 'Pointer', className: 'BlackFlite', objectId: r.objectId })),
    },
    ...(last && { blackLastLevel: last.level, blackLastTemp: last.temperature, blackLastPSI: last.pressure }),
    blackLastUpdate: { __type: 'Date', iso: new Date().toISOString() },
  });
  console.log(controller.objectId);
}

main().catch((e) => { console.error(e.message); process.exit(1); });
