// Drives the bundled wallet runtime (src/main/assets/wallet-runtime.js, built by npm run build)
// against the stand-in wallet and relay in stubs/wallet.
import { test, before, after } from 'node:test';
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import vm from 'node:vm';
import { WebSocket } from 'ws';
import { finalizeEvent, generateSecretKey, getPublicKey } from 'nostr-tools/pure';
import * as nip04 from 'nostr-tools/nip04';
import * as nip44 from 'nostr-tools/nip44';
import { bytesToHex } from '@noble/hashes/utils.js';
import { startWallet } from '../stubs/wallet/wallet.js';

let wallet;
const results = [];
before(async () => {
  wallet = await startWallet({ balance: 50_000 });
  globalThis.window = globalThis;
  globalThis.WebSocket = WebSocket;
  globalThis.WalletResult = { finish: (json) => results.push(JSON.parse(json)) };
  vm.runInThisContext(readFileSync(new URL('../src/main/assets/wallet-runtime.js', import.meta.url), 'utf8'));
});
after(() => wallet.close());

/** Runs one operation as WalletRuntime does and waits for its one result. */
async function run(action, uri, invoice = '') {
  const count = results.length;
  window.walletOperation(action, uri, invoice);
  for (let waited = 0; results.length === count; waited += 10) {
    assert.ok(waited < 10_000, `${action} gave no result`);
    await new Promise((resolve) => setTimeout(resolve, 10));
  }
  await new Promise((resolve) => setTimeout(resolve, 50));
  assert.equal(results.length, count + 1, 'one result');
  return results.at(-1);
}

test('connect and balance, and a balance the link was not granted', async () => {
  assert.deepEqual(await run('connect', wallet.link()), { ok: true });
  assert.deepEqual(await run('connect', wallet.link(['get_info', 'get_balance'])), { ok: false });
  assert.deepEqual(await run('balance', wallet.link()), { ok: true, msats: 50_000 });
  assert.deepEqual(await run('balance', wallet.link(['get_info', 'pay_invoice'])), { ok: false, denied: true });
  assert.deepEqual(await run('balance', 'nostr+walletconnect://nothex?relay=x'), { ok: false });
});

test('inspect reads a fresh invoice and refuses an expired one, then pay settles it once', async () => {
  const invoice = wallet.invoice(21);
  const info = await run('inspect', '', invoice);
  assert.match(info.hash, /^[0-9a-f]{64}$/);
  assert.equal(info.sats, '21');
  const expired = wallet.invoice(21, { timestamp: Math.floor(Date.now() / 1000) - 7200 });
  assert.deepEqual(await run('inspect', '', expired), { ok: false });
  assert.deepEqual(await run('pay', wallet.link(), invoice), { ok: true });
  assert.equal(wallet.balance(), 29_000);
  assert.deepEqual(await run('pay', wallet.link(), invoice), { ok: false });
});

test('readMutes decrypts the list for its author, verifyMutes checks the signature', async () => {
  const secret = generateSecretKey();
  const author = getPublicKey(secret);
  const items = [['p', author], ['word', 'spoiler']];
  const key = nip44.getConversationKey(secret, author);
  const list = finalizeEvent({ kind: 10000, created_at: 1, tags: [], content: nip44.encrypt(JSON.stringify(items), key) }, secret);
  assert.deepEqual(await run('readMutes', bytesToHex(secret), JSON.stringify(list)), { ok: true, items });
  const old = finalizeEvent({ kind: 10000, created_at: 1, tags: [], content: await nip04.encrypt(secret, author, JSON.stringify(items)) }, secret);
  assert.deepEqual(await run('readMutes', bytesToHex(secret), JSON.stringify(old)), { ok: true, items });
  assert.deepEqual(await run('readMutes', bytesToHex(generateSecretKey()), JSON.stringify(list)), { ok: false });
  assert.deepEqual(await run('verifyMutes', author, JSON.stringify(list)), { ok: true });
  assert.deepEqual(await run('verifyMutes', author, JSON.stringify({ ...list, content: 'tampered' })), { ok: false });
});
