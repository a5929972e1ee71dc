/*
 * Collects the view, active area size, maximum zoom and listener through chained setters, then
 * build creates an ActiveArrayZoomHandler from them. build also installs the handler as the view's
 * touch listener, replacing any earlier one. Setters that are never called pass null or 0 to the
 * handler. A maxZoom of 0 keeps the zoom at 1, because the handler clamps with max(1, min(maxZoom,
 * ...)).
 */
package jalvotor.sateiapp.presentation.takepicture.cameraZoom;

import android.graphics.Rect;
import android.view.View;

/**
 * Viewにピンチズームを付ける ActiveArrayZoomHandler の組み立て
 */
public class ActiveArrayZoomHandlerBuilder {

    private final View view;
    private Rect activeArraySize;
    private float maxZoom;
    private ActiveArrayZoomHandler.IZoomHandlerListener zoomListener;

    private ActiveArrayZoomHandlerBuilder(View view) {
        this.view = view;
    }

    public static ActiveArrayZoomHandlerBuilder forView(View view) {
        return new ActiveArrayZoomHandlerBuilder(view);
    }

    public ActiveArrayZoomHandlerBuilder setActiveArraySize(Rect activeArraySize) {
        this.activeArraySize = activeArraySize;
        return this;
    }

    public ActiveArrayZoomHandlerBuilder setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public ActiveArrayZoomHandlerBuilder setZoomListener(ActiveArrayZoomHandler.IZoomHandlerListener zoomListener) {
        this.zoomListener = zoomListener;
        return this;
    }

    public ActiveArrayZoomHandler build() {
        ActiveArrayZoomHandler handler = new ActiveArrayZoomHandler(view.getContext(), activeArraySize, maxZoom, zoomListener);
        view.setOnTouchListener(handler);
        return handler;
    }
}
