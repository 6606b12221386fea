package screen;

/** Bus event: a page finished loading in the WebView, so the splash can hide. */
public class PageLoadedEvent {
}
