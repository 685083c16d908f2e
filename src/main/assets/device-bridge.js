// The page's side of the app bridge. The app posts its message port to the page with the nonce
// as data; LFL_DEVICE.send(request) then posts {id, op, ...} over that port and resolves with the
// reply carrying the same id (requests without an id, such as videoMode and roomState, resolve
// at once with null).
(() => {
  const nonce = __LFL_NONCE__;
  const waiting = new Map();
  const queued = [];
  let port = null;
  window.addEventListener('message', function handOff(event) {
    if (port || event.data !== nonce || !event.ports || !event.ports[0]) return;
    window.removeEventListener('message', handOff);
    port = event.ports[0];
    port.onmessage = (reply) => {
      let data;
      try { data = JSON.parse(reply.data); } catch (error) { return; }
      const resolve = data && waiting.get(data.id);
      if (resolve) { waiting.delete(data.id); resolve(data); }
    };
    queued.splice(0).forEach((message) => port.postMessage(message));
  });
  const send = (request) => new Promise((resolve) => {
    const message = JSON.stringify(request);
    if (request.id) waiting.set(request.id, resolve); else resolve(null);
    if (port) port.postMessage(message); else queued.push(message);
  });
  window.LFL_DEVICE = Object.freeze({
    send, walletPage: __LFL_WALLET_PAGE__, connectPage: __LFL_CONNECT_PAGE__,
  });
})();
