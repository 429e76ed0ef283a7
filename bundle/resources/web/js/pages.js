/* Shared helpers of the program's pages: query parameters, the local endpoints and the browser-function bridge. */
function query(name) {
    return new URLSearchParams(location.search).get(name) || '';
}

function show(id, text) {
    var element = document.getElementById(id);
    if (element) {
        element.textContent = text;
    }
}

/* Runs callback once the Java functions (window.startPageView) are installed in this page. */
function onBridgeReady(callback) {
    if (window.BrowserFunctionBridge && window.startPageView) {
        callback();
    } else {
        window.addEventListener('browserfunctionbridgeready', callback, { once: true });
    }
}

/* Calls startPageView.<name>(requestId[, extra]) and returns a Promise of its answer. */
function rpc(name, extra) {
    return window.BrowserFunctionBridge.request(window.startPageView[name], extra);
}

/* Asks the local server for a piece of information (KatalonInfoHandler). */
function info(name) {
    return fetch('/api/info?info=' + name).then(function (response) { return response.text(); });
}

/* Records a click on an area of the page, or on a link inside it. */
function track(area, url) {
    var event = { event: 'START_PAGE', area: area, url: url || '' };
    if (window.startPageView && window.startPageView.trackEvent) {
        window.startPageView.trackEvent(event);
    } else {
        fetch('/api/tracking?event=' + encodeURIComponent(JSON.stringify(event)));
    }
}

document.addEventListener('click', function (event) {
    var target = event.target.closest('[data-area]');
    if (target) {
        track(target.getAttribute('data-area'), target.getAttribute('href'));
    }
});
