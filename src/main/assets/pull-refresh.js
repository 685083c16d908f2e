// Pulling the page down from its top reloads it. Running twice on one page adds nothing.
(() => {
  if (window.__lflPullRefresh) return;
  window.__lflPullRefresh = true;
  let startY = null;
  window.addEventListener('touchstart', (event) => {
    startY = window.scrollY <= 0 && event.touches.length === 1 ? event.touches[0].clientY : null;
  }, { passive: true });
  window.addEventListener('touchend', (event) => {
    const pulled = startY !== null && event.changedTouches[0].clientY - startY > 120;
    startY = null;
    if (pulled && window.scrollY <= 0) window.location.reload();
  }, { passive: true });
})();
