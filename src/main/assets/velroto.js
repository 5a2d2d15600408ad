// Velroto: reports the page's playback to the app through the Android bridge.
// MainActivity injects it after every page load; it runs once per page.
(function () {
    if (window.velrotoInjected) {
        return;
    }
    window.velrotoInjected = true;

    function formatTime(seconds) {
        if (!isFinite(seconds) || seconds < 0) {
            seconds = 0;
        }
        var minutes = Math.floor(seconds / 60);
        var rest = Math.floor(seconds % 60);
        return minutes + ':' + (rest < 10 ? '0' : '') + rest;
    }

    function isMedia(element) {
        return element && (element.tagName === 'AUDIO' || element.tagName === 'VIDEO');
    }

    // Media events do not bubble: listen in the capture phase to see every audio or video element
    function onMedia(type, handler) {
        document.addEventListener(type, function (event) {
            if (isMedia(event.target)) {
                handler(event.target);
            }
        }, true);
    }

    onMedia('play', function (element) {
        window.lastReportedPlaying = true;
        Android.videoStarted(element.currentSrc || '');
    });

    onMedia('pause', function () {
        window.lastReportedPlaying = false;
        Android.videoPaused();
    });

    onMedia('ended', function () {
        Android.videoEndedConfirmed();
    });

    onMedia('timeupdate', function (element) {
        var duration = isFinite(element.duration) ? element.duration : 0;
        Android.updateProgress(formatTime(element.currentTime), formatTime(duration),
            String(element.currentTime), String(duration));
    });

    // Called by the app's periodic sync when the title changes
    window.extractVideoDetails = function () {
        var titleElement = document.querySelector('.container.mx-auto.my-40 .text-base a') ||
            document.querySelector('.relative.flex.items-center.justify-between.gap-24 .text-sm.font-medium');
        var title = titleElement ? titleElement.textContent.trim() : '';
        var artist = '';
        var artworkUrl = '';
        var metadata = navigator.mediaSession && navigator.mediaSession.metadata;
        if (metadata) {
            artist = metadata.artist || '';
            if (metadata.artwork && metadata.artwork.length > 0) {
                artworkUrl = metadata.artwork[0].src;
            }
        }
        window.lastVideoTitle = title;
        Android.videoDetailsExtracted(title, artist, artworkUrl);
    };

    Android.debugLog('velroto.js cargado');
})();
