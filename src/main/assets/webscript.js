(function () {
    window.reverseCancel = function () {
        if (window.dtalkerReversed) {
            window.dtalkerReversed.style.backgroundColor = window.dtalkerReversedColor;
        }
        window.dtalkerReversed = null;
    };
    if (!window.dtalkerClick) {
        window.dtalkerClick = true;
        document.addEventListener('click', function (ev) {
            var e = ev.target;
            if (!e.innerText) {
                dtalker.stop();
                return;
            }
            reverseCancel();
            window.dtalkerReversed = e;
            window.dtalkerReversedColor = e.style.backgroundColor;
            e.style.backgroundColor = '#FFFF00';
            dtalker.speak(e.innerText);
        });
    }
    dtalker.viewSource(document.body.innerText);
})();
