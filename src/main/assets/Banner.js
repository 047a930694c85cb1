// Injected into each portal page: the app shows no page header of the portal theme.
(function () {
    var banner = document.getElementById('banner');
    if (banner) {
        banner.style.display = 'none';
    }
})();
