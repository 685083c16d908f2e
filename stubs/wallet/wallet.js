// Stand-in for a Nostr Wallet Connect wallet and its relay, which can't be had here: a websocket
// relay on 127.0.0.1 (NIP-01 EVENT, REQ, CLOSE) and a NIP-47 wallet on it that keeps a balance,
// answers get_info, get_balance and pay_invoice, and refuses a method its link was not granted.
// It can pay only the invoices it issued itself (it holds their preimages).
import { WebSocketServer, WebSocket } from 'ws';
import { finalizeEvent, generateSecretKey, getPublicKey, verifyEvent } from 'nostr-tools/pure';
import * as nip04 from 'nostr-tools/nip04';
import { decode } from 'light-bolt11-decoder';
import { secp256k1 } from '@noble/curves/secp256k1.js';
import { sha256 } from '@noble/hashes/sha2.js';
import { bytesToHex } from '@noble/hashes/utils.js';
import { bech32 } from '@scure/base';

function matches(filter, event) {
  return (!filter.kinds || filter.kinds.includes(event.kind))
    && (!filter.authors || filter.authors.includes(event.pubkey))
    && Object.entries(filter).every(([key, values]) => !key.startsWith('#')
      || event.tags.some(([name, value]) => name === key.slice(1) && values.includes(value)));
}

/** A relay: stores events and hands them to every matching subscription. */
function relay(server) {
  const events = [];
  const subscriptions = new Map();
  server.on('connection', (socket) => {
    socket.on('message', (data) => {
      const [type, ...rest] = JSON.parse(data);
      if (type === 'EVENT') {
        const event = rest[0];
        const ok = verifyEvent(event);
        socket.send(JSON.stringify(['OK', event.id, ok, ok ? '' : 'invalid: bad signature']));
        if (!ok) return;
        events.push(event);
        for (const [[peer, id], filters] of subscriptions) {
          if (peer.readyState === WebSocket.OPEN && filters.some((filter) => matches(filter, event))) {
            peer.send(JSON.stringify(['EVENT', id, event]));
          }
        }
      } else if (type === 'REQ') {
        const [id, ...filters] = rest;
        subscriptions.set([socket, id], filters);
        for (const event of events) if (filters.some((filter) => matches(filter, event))) socket.send(JSON.stringify(['EVENT', id, event]));
        socket.send(JSON.stringify(['EOSE', id]));
      } else if (type === 'CLOSE') {
        for (const key of subscriptions.keys()) if (key[0] === socket && key[1] === rest[0]) subscriptions.delete(key);
      }
    });
    socket.on('close', () => { for (const key of subscriptions.keys()) if (key[0] === socket) subscriptions.delete(key); });
  });
}

const words = (value, count) => Array.from({ length: count }, (_, index) => Math.floor(value / 32 ** (count - 1 - index)) % 32);
const tag = (code, data) => [code, ...words(data.length, 2), ...data];

/** A BOLT11 invoice for sats, signed by the node key; returns it with its payment hash and preimage. */
function invoice(nodeKey, sats, { timestamp = Math.floor(Date.now() / 1000), expiry = 3600 } = {}) {
  const preimage = secp256k1.utils.randomSecretKey();
  const hash = sha256(preimage);
  const hrp = `lnbc${sats * 10000}p`;
  const data = [...words(timestamp, 7),
    ...tag(1, bech32.toWords(hash)),
    ...tag(16, bech32.toWords(secp256k1.utils.randomSecretKey())),
    ...tag(13, bech32.toWords(new TextEncoder().encode('stand-in invoice'))),
    ...tag(6, words(expiry, 3))];
  const bytes = bech32.fromWordsUnsafe(data);
  const signed = secp256k1.sign(sha256(new Uint8Array([...new TextEncoder().encode(hrp), ...bytes])), nodeKey,
    { prehash: false, format: 'recovered' });
  const signature = [...signed.slice(1), signed[0]];
  return { invoice: bech32.encode(hrp, [...data, ...bech32.toWords(new Uint8Array(signature))], false), hash: bytesToHex(hash), preimage: bytesToHex(preimage) };
}

/** Starts the relay and the wallet; resolves once both listen. */
export async function startWallet({ balance = 0 } = {}) {
  const server = new WebSocketServer({ host: '127.0.0.1', port: 0 });
  await new Promise((resolve) => server.on('listening', resolve));
  relay(server);
  const url = `ws://127.0.0.1:${server.address().port}`;
  const walletKey = generateSecretKey();
  const walletPubkey = getPublicKey(walletKey);
  const nodeKey = secp256k1.utils.randomSecretKey();
  const grants = new Map();
  const preimages = new Map();
  const socket = new WebSocket(url);
  await new Promise((resolve) => socket.on('open', resolve));

  async function answer(request) {
    const granted = grants.get(request.pubkey);
    if (!granted) return null;
    const { method, params } = JSON.parse(await nip04.decrypt(walletKey, request.pubkey, request.content));
    const fail = (code, message) => ({ result_type: method, error: { code, message }, result: null });
    if (!granted.includes(method)) return fail('RESTRICTED', `${method} was not granted to this connection`);
    if (method === 'get_info') return { result_type: method, error: null, result: { methods: granted, alias: 'stand-in wallet' } };
    if (method === 'get_balance') return { result_type: method, error: null, result: { balance } };
    if (method !== 'pay_invoice') return fail('NOT_IMPLEMENTED', `${method} is unknown`);
    const decoded = decode(params.invoice);
    const hash = decoded.sections.find((section) => section.name === 'payment_hash')?.value;
    const msats = Number(decoded.sections.find((section) => section.name === 'amount')?.value);
    if (!preimages.has(hash)) return fail('OTHER', 'No route to this invoice');
    if (msats > balance) return fail('INSUFFICIENT_BALANCE', 'Balance too low');
    balance -= msats;
    const preimage = preimages.get(hash);
    preimages.delete(hash);
    return { result_type: method, error: null, result: { preimage } };
  }

  socket.on('message', async (data) => {
    const [type, , request] = JSON.parse(data);
    if (type !== 'EVENT' || request.kind !== 23194 || !verifyEvent(request)) return;
    const response = await answer(request);
    if (!response) return;
    const content = await nip04.encrypt(walletKey, request.pubkey, JSON.stringify(response));
    socket.send(JSON.stringify(['EVENT', finalizeEvent({ kind: 23195, created_at: Math.floor(Date.now() / 1000),
      tags: [['p', request.pubkey], ['e', request.id]], content }, walletKey)]));
  });
  socket.send(JSON.stringify(['REQ', 'wallet', { kinds: [23194], '#p': [walletPubkey] }]));

  return {
    url,
    /** A connection link granted these methods. */
    link(methods = ['get_info', 'get_balance', 'pay_invoice']) {
      const secret = generateSecretKey();
      grants.set(getPublicKey(secret), methods);
      return `nostr+walletconnect://${walletPubkey}?relay=${encodeURIComponent(url)}&secret=${bytesToHex(secret)}`;
    },
    invoice(sats, options) {
      const issued = invoice(nodeKey, sats, options);
      preimages.set(issued.hash, issued.preimage);
      return issued.invoice;
    },
    balance: () => balance,
    close() { socket.close(); server.close(); for (const client of server.clients) client.terminate(); },
  };
}
