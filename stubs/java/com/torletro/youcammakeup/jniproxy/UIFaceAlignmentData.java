// Stands in for the native face engine's face alignment: the points of each part of a face, in
// buffer pixels.
package com.torletro.youcammakeup.jniproxy;

/**
 * Holds a face's points as twelve parts of fixed size, 51 points in all, each created once with
 * its coordinates at zero. getParts gives a new array on each call but the same part objects, so
 * points set through it are the ones the named getters and the parts' accessors return. The order
 * and sizes of the parts match the 51 pairs of the FACE table, which FaceEngine walks in that
 * order.
 */
public class UIFaceAlignmentData {
    private final Feature leftEyebrow = new Feature(4);
    private final Feature leftEye = new Feature(5);
    private final Feature rightEyebrow = new Feature(4);
    private final Feature rightEye = new Feature(5);
    private final Feature nose = new Feature(5);
    private final Mouth mouth = new Mouth();
    private final Chin chin = new Chin();
    private final Span leftCheek = new Span();
    private final Span leftFaceContour = new Span();
    private final Span rightCheek = new Span();
    private final Span rightFaceContour = new Span();
    private final Forehead forehead = new Forehead();

    /** The parts in the order in which the engine fills their points. */
    public Part[] getParts() {
        return new Part[]{leftEyebrow, leftEye, rightEyebrow, rightEye, nose, mouth, chin, leftCheek, leftFaceContour, rightCheek, rightFaceContour, forehead};
    }

    public Feature getLeftEyebrow() {
        return leftEyebrow;
    }

    public Feature getLeftEye() {
        return leftEye;
    }

    public Feature getRightEyebrow() {
        return rightEyebrow;
    }

    public Feature getRightEye() {
        return rightEye;
    }

    public Feature getNose() {
        return nose;
    }

    public Mouth getMouth() {
        return mouth;
    }

    public Chin getChin() {
        return chin;
    }

    public Span getLeftCheek() {
        return leftCheek;
    }

    public Span getLeftFaceContour() {
        return leftFaceContour;
    }

    public Span getRightCheek() {
        return rightCheek;
    }

    public Span getRightFaceContour() {
        return rightFaceContour;
    }

    public Forehead getForehead() {
        return forehead;
    }

    public static class Part {
        public final UIFacePoint[] points;

        Part(int count) {
            points = new UIFacePoint[count];
            for (int i = 0; i < count; i++) {
                points[i] = new UIFacePoint();
            }
        }
    }

    /** An eyebrow has the first four points; an eye and the nose have the centre too. */
    public static class Feature extends Part {
        Feature(int count) {
            super(count);
        }

        public UIFacePoint getLeft() {
            return points[0];
        }

        public UIFacePoint getTop() {
            return points[1];
        }

        public UIFacePoint getRight() {
            return points[2];
        }

        public UIFacePoint getBottom() {
            return points[3];
        }

        public UIFacePoint getCenter() {
            return points[4];
        }
    }

    public static class Mouth extends Part {
        Mouth() {
            super(16);
        }

        public UIFacePoint getLeftCorner() {
            return points[0];
        }

        public UIFacePoint getUpperLeftPeak() {
            return points[1];
        }

        public UIFacePoint getUpperRightPeak() {
            return points[2];
        }

        public UIFacePoint getRightCorner() {
            return points[3];
        }

        public UIFacePoint getLowerCenter() {
            return points[4];
        }

        public UIFacePoint getUpperCenter() {
            return points[5];
        }

        public UIFacePoint getUpperOuterLeft() {
            return points[6];
        }

        public UIFacePoint getUpperOuterRight() {
            return points[7];
        }

        public UIFacePoint getUpperInnerLeft() {
            return points[8];
        }

        public UIFacePoint getUpperInnerRight() {
            return points[9];
        }

        public UIFacePoint getLowerInnerLeft() {
            return points[10];
        }

        public UIFacePoint getLowerInnerRight() {
            return points[11];
        }

        public UIFacePoint getLowerOuterLeft() {
            return points[12];
        }

        public UIFacePoint getLowerOuterRight() {
            return points[13];
        }

        public UIFacePoint getInnerLeftCorner() {
            return points[14];
        }

        public UIFacePoint getInnerRightCorner() {
            return points[15];
        }
    }

    public static class Chin extends Part {
        Chin() {
            super(1);
        }

        public UIFacePoint getBottom() {
            return points[0];
        }
    }

    /** A cheek or a face contour. */
    public static class Span extends Part {
        Span() {
            super(2);
        }

        public UIFacePoint getUpper() {
            return points[0];
        }

        public UIFacePoint getLower() {
            return points[1];
        }
    }

    public static class Forehead extends Part {
        Forehead() {
            super(3);
        }

        public UIFacePoint getLeft() {
            return points[0];
        }

        public UIFacePoint getCenter() {
            return points[1];
        }

        public UIFacePoint getRight() {
            return points[2];
        }
    }
}
