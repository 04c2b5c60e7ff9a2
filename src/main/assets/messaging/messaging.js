// Content script of the built-in messaging extension: joins the page and the app.
// The page posts bridge messages ({"action": ..., named arguments}) with window.postMessage;
// the app sends {"script", "callback"}: the script is evaluated in the page and, with a
// callback, its result goes back as {"action": callback, "value": result}.
const port = browser.runtime.connectNative("browser");

window.addEventListener("message", (event) => {
  if (event.source === window && event.data && typeof event.data.action === "string") {
    port.postMessage(event.data);
  }
});

window.addEventListener("load", () => port.postMessage({ action: "onload" }));

port.onMessage.addListener((message) => {
  const result = window.wrappedJSObject.eval(message.script);
  if (message.callback) {
    port.postMessage({ action: message.callback, value: result === undefined ? null : result });
  }
});
