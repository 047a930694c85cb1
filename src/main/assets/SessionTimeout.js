// Injected into each portal page: tells the app when the portal's session has expired.
(function () {
    if (window.Liferay && Liferay.Session) {
        Liferay.Session.on('sessionExpired', function () {
            Android.sessionDidExpire();
        });
    }
})();
