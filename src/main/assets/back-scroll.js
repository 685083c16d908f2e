// A horizontal swipe in from the left edge goes back in the page's history. Running twice on one
// page adds nothing.
(() => {
  if (window.__lflBackScroll) return;
  window.__lflBackScroll = true;
  let start = null;
  window.addEventListener('touchstart', (event) => {
    const touch = event.touches[0];
    start = event.touches.length === 1 && touch.clientX < 24 ? { x: touch.clientX, y: touch.clientY } : null;
  }, { passive: true });
  window.addEventListener('touchend', (event) => {
    if (!start) return;
    const touch = event.changedTouches[0];
    const dx = touch.clientX - start.x;
    const dy = Math.abs(touch.clientY - start.y);
    start = null;
    if (dx > 80 && dy < dx / 2) window.history.back();
  }, { passive: true });
})();
