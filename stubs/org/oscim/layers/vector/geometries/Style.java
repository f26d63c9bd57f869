/*
 * Stand-in for VTM (org.oscim), the OpenGL map renderer whose MapView needs OpenGL and the native
 * vtm-jni, which Robolectric and these machines lack: FamekoActivity's calls only. It keeps
 * state (layers, position, items, points) and draws nothing.
 */
package org.oscim.layers.vector.geometries;

import org.oscim.backend.canvas.Paint;

public class Style {
    public final boolean fixed;
    public final int generalization, strokeColor;
    public final float strokeWidth;
    public final Paint.Cap cap;

    private Style(Builder b) {
        fixed = b.fixed;
        generalization = b.generalization;
        strokeColor = b.strokeColor;
        strokeWidth = b.strokeWidth;
        cap = b.cap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean fixed;
        private int generalization, strokeColor;
        private float strokeWidth = 1;
        private Paint.Cap cap = Paint.Cap.BUTT;

        public Builder fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public Builder generalization(int generalization) {
            this.generalization = generalization;
            return this;
        }

        public Builder strokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder strokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder cap(Paint.Cap cap) {
            this.cap = cap;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
