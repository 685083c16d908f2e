// The wallet and mute-list runtime. WalletRuntime serves the bundle of this file as the one
// script of an off-screen page, calls window.walletOperation(action, uri, invoice) and takes one
// result, a JSON text, through WalletResult.finish. Wallets are reached with Nostr Wallet Connect
// (NIP-47) over the relay their link names; readMutes and verifyMutes use no network.
import { finalizeEvent, getPublicKey, verifyEvent } from 'nostr-tools/pure';
import * as nip04 from 'nostr-tools/nip04';
import * as nip44 from 'nostr-tools/nip44';
import { decode } from 'light-bolt11-decoder';
import { sha256 } from '@noble/hashes/sha2.js';
import { bytesToHex, hexToBytes } from '@noble/hashes/utils.js';

const HEX64 = /^[0-9a-f]{64}$/;

/** The wallet key, relay and secret of a nostr+walletconnect:// link. */
function parseLink(uri) {
  const url = new URL(uri.replace(/^nostr\+walletconnect:\/\//, 'http://'));
  const wallet = url.hostname || url.pathname.replace(/^\/+/, '');
  const relay = url.searchParams.get('relay');
  const secret = url.searchParams.get('secret');
  if (!HEX64.test(wallet) || !relay || !HEX64.test(secret || '')) throw new Error('Invalid wallet link');
  return { wallet, relay, secret: hexToBytes(secret) };
}

/** Sends one NIP-47 request and resolves with the wallet's decrypted response. */
function request(uri, method, params = {}) {
  const { wallet, relay, secret } = parseLink(uri);
  return new Promise((resolve, reject) => {
    const socket = new WebSocket(relay);
    const done = (settle, value) => { clearTimeout(timer); socket.close(); settle(value); };
    const timer = setTimeout(() => done(reject, new Error('Wallet timed out')), 60000);
    let event;
    socket.onerror = () => done(reject, new Error('Relay unreachable'));
    socket.onopen = async () => {
      try {
        const content = await nip04.encrypt(secret, wallet, JSON.stringify({ method, params }));
        event = finalizeEvent({ kind: 23194, created_at: Math.floor(Date.now() / 1000),
          tags: [['p', wallet]], content }, secret);
        socket.send(JSON.stringify(['REQ', 'nwc', { kinds: [23195], authors: [wallet], '#e': [event.id] }]));
        socket.send(JSON.stringify(['EVENT', event]));
      } catch (error) { done(reject, error); }
    };
    socket.onmessage = async (message) => {
      try {
        const [type, , reply] = JSON.parse(message.data);
        if (type !== 'EVENT' || !reply || reply.kind !== 23195 || reply.pubkey !== wallet || !verifyEvent(reply)
            || !reply.tags.some(([name, value]) => name === 'e' && value === event.id)) return;
        done(resolve, JSON.parse(await nip04.decrypt(secret, wallet, reply.content)));
      } catch (error) { done(reject, error); }
    };
  });
}

/** The payment hash and amount of a BOLT11 invoice that has not expired. */
function inspect(invoice) {
  const decoded = decode(invoice);
  const value = (name) => decoded.sections.find((section) => section.name === name)?.value;
  // An invoice without an expiry field expires one hour after it was issued.
  const expires = value('timestamp') + (value('expiry') ?? 3600);
  if (!HEX64.test(value('payment_hash') || '') || !value('amount') || expires < Date.now() / 1000) {
    throw new Error('Invalid or expired invoice');
  }
  return { hash: value('payment_hash'), sats: String(Number(value('amount')) / 1000) };
}

const operations = {
  async connect(uri) {
    const reply = await request(uri, 'get_info');
    return { ok: !reply.error && (reply.result?.methods || []).includes('pay_invoice') };
  },
  async balance(uri) {
    const reply = await request(uri, 'get_balance');
    if (reply.error) return { ok: false, denied: ['RESTRICTED', 'UNAUTHORIZED', 'NOT_IMPLEMENTED'].includes(reply.error.code) };
    return { ok: Number.isSafeInteger(reply.result?.balance), msats: reply.result?.balance };
  },
  async inspect(uri, invoice) {
    return inspect(invoice);
  },
  async pay(uri, invoice) {
    const { hash } = inspect(invoice);
    const reply = await request(uri, 'pay_invoice', { invoice });
    const preimage = reply.result?.preimage || '';
    return { ok: !reply.error && HEX64.test(preimage) && bytesToHex(sha256(hexToBytes(preimage))) === hash };
  },
  async readMutes(secretHex, eventJson) {
    const event = JSON.parse(eventJson);
    const secret = hexToBytes(secretHex);
    const author = getPublicKey(secret);
    if (event.kind !== 10000 || event.pubkey !== author) throw new Error('Not this account\'s mute list');
    const text = event.content.includes('?iv=')
      ? await nip04.decrypt(secret, author, event.content)
      : nip44.decrypt(event.content, nip44.getConversationKey(secret, author));
    const items = JSON.parse(text);
    if (!Array.isArray(items) || !items.every((tag) => Array.isArray(tag) && tag.every((part) => typeof part === 'string'))) {
      throw new Error('Invalid mute list');
    }
    return { ok: true, items };
  },
  async verifyMutes(author, eventJson) {
    const event = JSON.parse(eventJson);
    return { ok: event.kind === 10000 && event.pubkey === author && verifyEvent(event) };
  },
};

window.walletOperation = (action, uri, invoice) => {
  // Exactly one of the two handlers runs, so the result is reported once.
  const report = (result) => window.WalletResult.finish(JSON.stringify(result));
  Promise.resolve()
    .then(() => operations[action](uri, invoice))
    .then(report, () => report({ ok: false }));
};
