/* Injected by GameWebViewClient.onPageFinished as one "javascript:" line (lines are joined):
   no line comments, every statement ends with a semicolon, no percent signs.
   Reports each XMLHttpRequest's absolute URL to WebAppInterface.ajaxCallback(String). */
(function () {
    if (window.__ajaxCallbackHooked) { return; }
    window.__ajaxCallbackHooked = true;
    var proto = XMLHttpRequest.prototype;
    var originalOpen = proto.open;
    var originalSend = proto.send;
    proto.open = function (method, url) {
        var a = document.createElement('a');
        a.href = url;
        this.__ajaxCallbackUrl = a.href;
        return originalOpen.apply(this, arguments);
    };
    proto.send = function () {
        try {
            if (this.__ajaxCallbackUrl && window.AndroidFunction) {
                window.AndroidFunction.ajaxCallback(this.__ajaxCallbackUrl);
            }
        } catch (e) {}
        return originalSend.apply(this, arguments);
    };
})();
