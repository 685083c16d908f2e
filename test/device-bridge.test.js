// Plays the window and the app's message port for src/main/assets/device-bridge.js, as
// WebViewActivity.connect prepares and hands it over.
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import vm from 'node:vm';

const script = readFileSync(new URL('../src/main/assets/device-bridge.js', import.meta.url), 'utf8')
  .replace('__LFL_NONCE__', JSON.stringify('a'.repeat(64)))
  .replace('__LFL_WALLET_PAGE__', 'true').replace('__LFL_CONNECT_PAGE__', 'false')
  + '\nArray.isArray(window.LFL_CONFIG?.serviceProviders) ? window.LFL_CONFIG.serviceProviders : []';

test('the port is taken from the nonce message alone, and replies reach their request by id', async () => {
  const listeners = [];
  const window = { addEventListener: (type, listener) => listeners.push(listener),
    removeEventListener: (type, listener) => listeners.splice(listeners.indexOf(listener), 1),
    LFL_CONFIG: { serviceProviders: ['pay.example'] } };
  assert.deepEqual([...vm.runInNewContext(script, { window })], ['pay.example']);
  assert.equal(window.LFL_DEVICE.walletPage, true);
  assert.equal(window.LFL_DEVICE.connectPage, false);

  const wrong = new MessageChannel();
  const app = new MessageChannel();
  const sent = [];
  app.port1.onmessage = (event) => sent.push(JSON.parse(event.data));
  const first = window.LFL_DEVICE.send({ id: '1'.repeat(32), op: 'walletStatus' });
  listeners.slice().forEach((listener) => listener({ data: 'b'.repeat(64), ports: [wrong.port2] }));
  listeners.slice().forEach((listener) => listener({ data: 'a'.repeat(64), ports: [app.port2] }));
  const second = window.LFL_DEVICE.send({ id: '2'.repeat(32), op: 'manage' });
  assert.equal(await window.LFL_DEVICE.send({ op: 'videoMode', mode: 'auto' }), null);
  await new Promise((resolve) => setTimeout(resolve, 20));
  assert.deepEqual(sent.map((message) => message.op), ['walletStatus', 'manage', 'videoMode']);
  app.port1.postMessage(JSON.stringify({ id: '2'.repeat(32), saved: true }));
  app.port1.postMessage(JSON.stringify({ id: '1'.repeat(32), connected: false }));
  const plain = async (reply) => JSON.parse(JSON.stringify(await reply));
  assert.deepEqual(await plain(second), { id: '2'.repeat(32), saved: true });
  assert.deepEqual(await plain(first), { id: '1'.repeat(32), connected: false });
  [wrong, app].forEach((channel) => { channel.port1.close(); channel.port2.close(); });
});
