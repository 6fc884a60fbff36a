/*
 * Serializable base type with empty onInit, onStart and onStop hooks for subclasses to override.
 */
package com.mellador.common.base;

import java.io.Serializable;

public class SerializableBase implements Serializable {
    private static final long serialVersionUID = -7815761758426464431L;

    public void onInit() {

    }

    public void onStart() {

    }

    public void onStop() {

    }
}
