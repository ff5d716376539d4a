// Stands in for the native face engine's list of face rectangles.
package com.torletro.youcammakeup.jniproxy;

import java.util.ArrayList;

public class UIFaceRectVector extends ArrayList<UIFaceRect> {
}
