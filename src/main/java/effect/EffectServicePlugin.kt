/*
 * Bridges a Flutter method channel to a native face engine and a pose estimator, returning face
 * rectangles, 51-point landmark lists, head pose angles and optional shoulder anchors for a JPEG
 * or other encoded image. Attaching to the engine registers the channel and starts face-model
 * loading on an IO thread. Detaching unregisters the channel and disposes of any load still
 * pending. Each detection call resets the shared FaceEngine singleton, detects on a downscaled
 * copy of the image and scales coordinates back to source size. Shoulder data is filled only after
 * a "createShoulderEffect" call has created the PoseEstimator; before that, detection returns
 * zeroed shoulder values.
 */
package effect

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.util.SizeF
import app.AppContextProvider
import com.torletro.clgpuimage.fxlib.PoseEstimator
import com.torletro.youcammakeup.core.FaceEngine
import com.torletro.youcammakeup.jniproxy.UIFaceAlignmentData
import com.torletro.youcammakeup.jniproxy.UIFaceRect
import com.torletro.youcammakeup.jniproxy.UIFaceRectVector
import com.torletro.youcammakeup.jniproxy.UIPose
import com.perfectcorp.yca.effectservice.ImageBufferWrapper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import kotlin.math.pow
import kotlin.math.sqrt
import util.Log

/**
 * EffectServicePlugin
 */
class EffectServicePlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Set on attach and cleared on detach; no method shown reads it.
     */
    private var flutterAssets: FlutterAssets? = null
    private var channel: MethodChannel? = null
    /**
     * Passed to AppContextProvider on attach, so code that reads the context from there depends on
     * attach having run first.
     */
    private var appContext: Context? = null
    /**
     * Holds the model-load subscription from onAttachedToEngine so that releaseResources can
     * cancel it.
     */
    private var disposable: CompositeDisposable? = null
    /**
     * Stays null until initPoseEstimation succeeds in creating it; getShoulderResult skips pose
     * detection while it is null.
     */
    private var poseEstimator: PoseEstimator? = null

    /**
     * Convert UIFaceAlignmentData data to points data
     */
    private fun toLandmarkList(data: UIFaceAlignmentData): List<List<Double>> {
        // Builds 51 [x, y] pairs in a fixed order that computeCropRect depends on: left eyebrow 0
        // to 3, left eye 4 to 8 with its center at 8, right eyebrow 9 to 12, right eye 13 to 17
        // with its center at 17, then nose, mouth, chin, cheeks, contours, the inner and outer
        // mouth points, the nose center at 47 and the forehead at 48 to 50. Inserting or
        // reordering entries shifts those indices.
        val landmarks: MutableList<List<Double>> = ArrayList()

        landmarks.add(listOf(data.getLeftEyebrow().getLeft().getX(), data.getLeftEyebrow().getLeft().getY()))
        landmarks.add(listOf(data.getLeftEyebrow().getTop().getX(), data.getLeftEyebrow().getTop().getY()))
        landmarks.add(listOf(data.getLeftEyebrow().getRight().getX(), data.getLeftEyebrow().getRight().getY()))
        landmarks.add(listOf(data.getLeftEyebrow().getBottom().getX(), data.getLeftEyebrow().getBottom().getY()))

        landmarks.add(listOf(data.getLeftEye().getLeft().getX(), data.getLeftEye().getLeft().getY()))
        landmarks.add(listOf(data.getLeftEye().getTop().getX(), data.getLeftEye().getTop().getY()))
        landmarks.add(listOf(data.getLeftEye().getRight().getX(), data.getLeftEye().getRight().getY()))
        landmarks.add(listOf(data.getLeftEye().getBottom().getX(), data.getLeftEye().getBottom().getY()))
        landmarks.add(listOf(data.getLeftEye().getCenter().getX(), data.getLeftEye().getCenter().getY()))

        landmarks.add(listOf(data.getRightEyebrow().getLeft().getX(), data.getRightEyebrow().getLeft().getY()))
        landmarks.add(listOf(data.getRightEyebrow().getTop().getX(), data.getRightEyebrow().getTop().getY()))
        landmarks.add(listOf(data.getRightEyebrow().getRight().getX(), data.getRightEyebrow().getRight().getY()))
        landmarks.add(listOf(data.getRightEyebrow().getBottom().getX(), data.getRightEyebrow().getBottom().getY()))

        landmarks.add(listOf(data.getRightEye().getLeft().getX(), data.getRightEye().getLeft().getY()))
        landmarks.add(listOf(data.getRightEye().getTop().getX(), data.getRightEye().getTop().getY()))
        landmarks.add(listOf(data.getRightEye().getRight().getX(), data.getRightEye().getRight().getY()))
        landmarks.add(listOf(data.getRightEye().getBottom().getX(), data.getRightEye().getBottom().getY()))
        landmarks.add(listOf(data.getRightEye().getCenter().getX(), data.getRightEye().getCenter().getY()))

        landmarks.add(listOf(data.getNose().getLeft().getX(), data.getNose().getLeft().getY()))
        landmarks.add(listOf(data.getNose().getTop().getX(), data.getNose().getTop().getY()))
        landmarks.add(listOf(data.getNose().getRight().getX(), data.getNose().getRight().getY()))
        landmarks.add(listOf(data.getNose().getBottom().getX(), data.getNose().getBottom().getY()))

        landmarks.add(listOf(data.getMouth().getLeftCorner().getX(), data.getMouth().getLeftCorner().getY()))
        landmarks.add(listOf(data.getMouth().getUpperLeftPeak().getX(), data.getMouth().getUpperLeftPeak().getY()))
        landmarks.add(listOf(data.getMouth().getUpperRightPeak().getX(), data.getMouth().getUpperRightPeak().getY()))
        landmarks.add(listOf(data.getMouth().getRightCorner().getX(), data.getMouth().getRightCorner().getY()))
        landmarks.add(listOf(data.getMouth().getLowerCenter().getX(), data.getMouth().getLowerCenter().getY()))
        landmarks.add(listOf(data.getMouth().getUpperCenter().getX(), data.getMouth().getUpperCenter().getY()))

        landmarks.add(listOf(data.getChin().getBottom().getX(), data.getChin().getBottom().getY()))

        landmarks.add(listOf(data.getLeftCheek().getLower().getX(), data.getLeftCheek().getLower().getY()))
        landmarks.add(listOf(data.getLeftCheek().getUpper().getX(), data.getLeftCheek().getUpper().getY()))

        landmarks.add(listOf(data.getLeftFaceContour().getUpper().getX(), data.getLeftFaceContour().getUpper().getY()))
        landmarks.add(listOf(data.getLeftFaceContour().getLower().getX(), data.getLeftFaceContour().getLower().getY()))

        landmarks.add(listOf(data.getRightCheek().getLower().getX(), data.getRightCheek().getLower().getY()))
        landmarks.add(listOf(data.getRightCheek().getUpper().getX(), data.getRightCheek().getUpper().getY()))
        landmarks.add(listOf(data.getRightFaceContour().getUpper().getX(), data.getRightFaceContour().getUpper().getY()))
        landmarks.add(listOf(data.getRightFaceContour().getLower().getX(), data.getRightFaceContour().getLower().getY()))
        landmarks.add(listOf(data.getMouth().getUpperOuterLeft().getX(), data.getMouth().getUpperOuterLeft().getY()))
        landmarks.add(listOf(data.getMouth().getUpperOuterRight().getX(), data.getMouth().getUpperOuterRight().getY()))

        landmarks.add(listOf(data.getMouth().getUpperInnerLeft().getX(), data.getMouth().getUpperInnerLeft().getY()))
        landmarks.add(listOf(data.getMouth().getUpperInnerRight().getX(), data.getMouth().getUpperInnerRight().getY()))
        landmarks.add(listOf(data.getMouth().getLowerInnerLeft().getX(), data.getMouth().getLowerInnerLeft().getY()))
        landmarks.add(listOf(data.getMouth().getLowerInnerRight().getX(), data.getMouth().getLowerInnerRight().getY()))
        landmarks.add(listOf(data.getMouth().getLowerOuterLeft().getX(), data.getMouth().getLowerOuterLeft().getY()))
        landmarks.add(listOf(data.getMouth().getLowerOuterRight().getX(), data.getMouth().getLowerOuterRight().getY()))
        landmarks.add(listOf(data.getMouth().getInnerLeftCorner().getX(), data.getMouth().getInnerLeftCorner().getY()))
        landmarks.add(listOf(data.getMouth().getInnerRightCorner().getX(), data.getMouth().getInnerRightCorner().getY()))

        landmarks.add(listOf(data.getNose().getCenter().getX(), data.getNose().getCenter().getY()))

        landmarks.add(listOf(data.getForehead().getLeft().getX(), data.getForehead().getLeft().getY()))
        landmarks.add(listOf(data.getForehead().getCenter().getX(), data.getForehead().getCenter().getY()))
        landmarks.add(listOf(data.getForehead().getRight().getX(), data.getForehead().getRight().getY()))
        return landmarks
    }

    private fun detectFaces(
        call: MethodCall,
        result: MethodChannel.Result,
        needFashionCenter: Boolean,
        isNeedShoulderResult: Boolean,
        isStickerCenter: Boolean
    ) {
        // Clears engine state left over from the previous call before the new image is processed.
        FaceEngine.getInstance().reset()
        // The Dart side sends the encoded image bytes as the whole argument. A missing payload
        // answers null, the same reply as a call where no face is found.
        val imageData = call.arguments<ByteArray?>()
        if (imageData == null) {
            Log.w("EffectServicePlugin", "Invalid imageData!")
            result.success(null)
            return
        }

        val options = BitmapFactory.Options()
        // After this call, options.outWidth and outHeight serve as the source image size for the
        // rest of the method, both for scaling back and for the crop and shoulder bounds.
        BitmapDecoder.decodeBounds(imageData, options)

        // Detection runs on this smaller bitmap. Every coordinate the engine returns is in its
        // pixel space until multiplied by k.
        val resizedBitmap = BitmapDecoder.decodeScaled(imageData, 800)
        val imageBufferWrapper = ImageBufferWrapper(resizedBitmap)
        val shoulderResultList = ArrayList<Map<String?, Float?>?>()
        // Shoulder detection decodes the full-size bytes itself, so it works in source coordinates
        // and needs no k scaling.
        if (isNeedShoulderResult) {
            val shoulderResult =
                getShoulderResult(imageData, options.outWidth, options.outHeight)
            shoulderResultList.add(shoulderResult)
        }
        /* detect faces */
        val faceCount = FaceEngine.getInstance()
            .detect(imageBufferWrapper.getBuffer())
        if (faceCount > 0) {
            // Scale factor from resized to source pixels, taken from the widths alone and applied
            // to both axes. For example, a 3000-pixel-wide source and a 1000-pixel-wide buffer
            // give k = 3, so a landmark at (100, 50) is reported as (300, 150).
            val k = options.outWidth.toDouble() / imageBufferWrapper.getWidth()
            Log.d(
                "EffectServicePlugin",
                "source: " + options.outWidth + "x" + options.outHeight
            )
            Log.d(
                "EffectServicePlugin",
                "resized: " + imageBufferWrapper.getWidth() + "x" + imageBufferWrapper.getHeight()
            )
            val faceRects = UIFaceRectVector()
            FaceEngine.getInstance().getFaceRects(faceCount, faceRects)

            /* make output data */
            val outputLandmarks = ArrayList<Any>()
            val outputRects = ArrayList<Any>()
            val rolls = ArrayList<Double>()
            val yaws = ArrayList<Double>()
            val pitches = ArrayList<Double>()
            Log.d("EffectServicePlugin", "faceCount: $faceCount")
            // The lists built in this loop are index-aligned, so entry i of rects, landmarks,
            // rolls, yaws and pitches all describe face i.
            for (i in 0 until faceCount) {

                val rect = UIFaceRect(faceRects.get(i))

                val landmarks: MutableList<List<Double>?> = ArrayList()
                // The sticker route takes the engine's own landmark list, whose order is not that
                // of toLandmarkList. Only the non-sticker path guarantees the eye-center indices
                // that computeCropRect reads.
                if (isStickerCenter) {
                    FaceEngine.getInstance()
                        .getLandmarks(faceRects.get(i), landmarks)
                } else {
                    val faceAlignData = UIFaceAlignmentData()
                    FaceEngine.getInstance()
                        .getFaceAlignment(faceRects.get(i), faceAlignData)
                    landmarks.addAll(toLandmarkList(faceAlignData))
                }
                val scaledLandmark: ArrayList<List<Double>> = ArrayList(landmarks.size)
                for (xy in landmarks) {
                    // The xy!! assertion means a null entry from getLandmarks throws here, and the
                    // exception leaves the method without replying.
                    scaledLandmark.add(listOf(k * xy!![0], k * xy[1]))
                }

                outputLandmarks.add(scaledLandmark)
                // The fashion route replaces the detected rectangle with a square crop around the
                // eyes, clamped to the source image.
                if (needFashionCenter) {
                    val originalSize = SizeF(
                        options.outWidth
                            .toFloat(), options.outHeight.toFloat()
                    )
                    val cropRect = computeCropRect(originalSize, scaledLandmark)
                    val outputRect = HashMap<String, Double>()
                    outputRect["left"] = cropRect.left.toDouble()
                    outputRect["top"] = cropRect.top.toDouble()
                    outputRect["width"] = cropRect.width().toDouble()
                    outputRect["height"] = cropRect.height().toDouble()
                    outputRects.add(outputRect)
                } else {
                    val outputRect = HashMap<String, Double>()
                    // scale the detected rect back to the original image size
                    outputRect["left"] = rect.getLeft() * k
                    outputRect["top"] = rect.getTop() * k
                    outputRect["width"] = (rect.getRight() - rect.getLeft()) * k
                    outputRect["height"] = (rect.getBottom() - rect.getTop()) * k
                    outputRects.add(outputRect)
                }

                /* get pose estimation */
                val pose = UIPose()
                // The pose is read from the unscaled rect, so it is computed in resized-buffer
                // coordinates.
                FaceEngine.getInstance().getFacePose(rect, pose)
                rolls.add(pose.getRoll())
                yaws.add(pose.getYaw())
                pitches.add(pose.getPitch())
            }
            // Released on both branches once the buffer is no longer needed.
            imageBufferWrapper.release()
            val output: MutableMap<String, Any> = HashMap()
            output["rects"] = outputRects
            output["landmarks"] = outputLandmarks
            output["rolls"] = rolls
            output["yaws"] = yaws
            output["pitches"] = pitches
            // Holds one map when shoulder results were requested and is empty otherwise.
            output["shoulderList"] = shoulderResultList
            result.success(output)
        } else {
            imageBufferWrapper.release()
            // Reports no faces as null, not as an empty map.
            result.success(null)
        }
    }

    private fun getShoulderResult(
        imageData: ByteArray,
        width: Int,
        height: Int
    ): MutableMap<String?, Float?> {
        // Defaults to zeros, so callers get all four keys even when no pose estimator exists.
        val shoulderResult: MutableMap<String?, Float?> = mutableMapOf(
            "leftShoulderX" to 0.0f,
            "leftShoulderY" to 0.0f,
            "rightShoulderX" to 0.0f,
            "rightShoulderY" to 0.0f
        )
        poseEstimator?.apply {
            // Decodes the full-resolution image. The anchors are then multiplied by the source
            // width and height taken from the bounds decode.
            val originalBitmap =
                BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            setSourceBitmap(originalBitmap)
            setOriginalSize(width.toFloat(), height.toFloat())
            detectPose()
            adjustLandmarks()

            shoulderResult["leftShoulderX"] = getLeftAnchorX() * width
            shoulderResult["leftShoulderY"] = getLeftAnchorY() * height
            shoulderResult["rightShoulderX"] = getRightAnchorX() * width
            shoulderResult["rightShoulderY"] = getRightAnchorY() * height
        }
        Log.d("EffectServicePlugin", "getShoulderResult $shoulderResult")
        return shoulderResult
    }

    private fun initPoseEstimation(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        Log.d("EffectServicePlugin", "initPoseEstimation: " + call.arguments)
        try {
            // Each successful call replaces any earlier estimator with a new one.
            val dynamicData = call.arguments<MutableList<*>?>()
            // The first list element is taken as the models folder. An empty list throws
            // IndexOutOfBounds and a non-String element throws ClassCastException. Both are
            // reported through result.error below. Null arguments pass a null folder.
            val modelsPath = dynamicData?.get(0) as String?
            poseEstimator = PoseEstimator(modelsPath)
            // Model loading runs synchronously on the calling thread. Any exception it throws is
            // turned into the error reply below, in the same way as a bad argument.
            poseEstimator?.loadModels()

            result.success(mapOf("success" to true))
        } catch (e: Exception) {
            result.error("initPoseEstimation", e.message, null)
        }
    }

    /**
     * Helper function to load the model asynchronously
     *
     * @return observable for model loading
     */
    private fun loadModelAsync(): Completable {
        // Runs prepareEffectEngine on an IO thread and delivers completion or error on the Android
        // main thread. Nothing runs until the returned Completable is subscribed, which happens in
        // onAttachedToEngine.
        return Completable.fromAction { prepareEffectEngine() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun prepareEffectEngine() {
        // The order of these calls matters: the engine is configured, then its models are loaded,
        // then its state is reset before the first detection.
        FaceEngine.getInstance().configure(true)
        FaceEngine.getInstance().loadModels()
        FaceEngine.getInstance().reset()
    }

    /**
     * Keyed disposables, emptied in releaseResources.
     */
    private val sessions: HashMap<String, Disposable> = HashMap()

    @Synchronized
    private fun releaseResources() {
        disposable?.run {
            dispose()
            disposable = null
        }
        sessions.clear()
    }

    /**
     * Derives a square crop from the two eye centers, sized at 5.5 times the distance between the
     * eyes and capped at the smaller image side. It is centered horizontally on the eye midpoint
     * and placed so that the midpoint sits 0.4 of the crop size below its top. Example with a
     * 1000x1200 image and eyes at (400, 500) and (500, 500): the midpoint is (450, 500), the
     * distance is 100 and crop_size is 550. The left edge is 175 and the top is 500 - 220 = 280,
     * giving the rect (175, 280, 725, 830).
     */
    private fun computeCropRect(size: SizeF, landmarks: List<List<Double>?>): RectF {
        val TARGET_HEIGHT = size.height
        val TARGET_WIDTH = size.width
        val DISTANCE_RATIO_TO_FRAME = 5.5f
        val OFFSET_FACEBONE_TO_FRAME = 0.4f

        // In toLandmarkList order, indices 8 and 17 are the left and right eye centers. The crop
        // centers on their midpoint.
        val leftEyeCenter = PointF(landmarks[8]!![0].toFloat(), landmarks[8]!![1].toFloat())
        val rightEyeCenter = PointF(landmarks[17]!![0].toFloat(), landmarks[17]!![1].toFloat())
        val centerX = (leftEyeCenter.x + rightEyeCenter.x) / 2
        val centerY = (leftEyeCenter.y + rightEyeCenter.y) / 2
        val distance = sqrt(
            (
                    leftEyeCenter.x - rightEyeCenter.x).toDouble().pow(2.0) +
                    (
                            leftEyeCenter.y - rightEyeCenter.y).toDouble()
                        .pow(2.0)
        )

        // The conversion to Int truncates, so 5.5 times a distance of 99.9 becomes 549 rather than
        // 549.45.
        var crop_size = (distance * DISTANCE_RATIO_TO_FRAME).toInt()
        crop_size =
            if (crop_size < TARGET_HEIGHT.coerceAtMost(TARGET_WIDTH)
                    .toInt()
            ) crop_size else TARGET_HEIGHT.coerceAtMost(TARGET_WIDTH)
                .toInt()
        // compute top-left position
        val xLeft = centerX - crop_size / 2f
        val xRight = centerX + crop_size / 2f
        if (xLeft < 0 && xRight > TARGET_WIDTH) {
            throw Exception("Crop with failed")
        }
        // A crop that runs off one side is moved flush against that edge instead of being shrunk.
        // For example, a midpoint at x = 200 with crop_size 550 gives xLeft = -75, so left becomes
        // 0.
        val needShiftHorizontal = xLeft < 0 || xRight > TARGET_WIDTH
        val left: Float =
            if (!needShiftHorizontal) centerX - crop_size / 2f else if (xLeft < 0) 0f else TARGET_WIDTH - crop_size

        val offsetFaceboneToFrame = OFFSET_FACEBONE_TO_FRAME * crop_size
        val yLeft = centerY - offsetFaceboneToFrame
        val yRight = centerY + (crop_size - offsetFaceboneToFrame)
        if (yLeft < 0 && yRight > TARGET_HEIGHT) {
            throw Exception("Crop height failed")
        }

        val needShiftVertical = yLeft < 0 || yRight > TARGET_HEIGHT
        // The same edge rule as the horizontal one. A crop overflowing the bottom is placed at
        // TARGET_HEIGHT - crop_size, which is never negative because crop_size is capped at the
        // smaller side.
        val top: Float =
            if (!needShiftVertical) centerY - offsetFaceboneToFrame else if (yLeft < 0) 0f else TARGET_HEIGHT - crop_size

        return RectF(
            left, top, left + crop_size,
            top + crop_size
        )
    }

    @SuppressLint("CheckResult")
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        // Registers the channel before model loading starts, so detection calls can arrive while
        // the models are still loading.
        Log.d("EffectServicePlugin", "onAttachedToEngine")
        flutterAssets = binding.flutterAssets
        appContext = binding.applicationContext
        AppContextProvider.setContext(appContext)
        channel =
            MethodChannel(binding.binaryMessenger, "plugins.yca/venusService")
        channel?.setMethodCallHandler(this)
        disposable = CompositeDisposable()

        /* Start to load model */
        disposable?.add(loadModelAsync()
            .subscribe(Functions.EMPTY_ACTION) { throwable: Throwable? ->
                onModelLoadError(
                    throwable
                )
            })
    }

    /**
     * Clears the handler before releasing resources, so no new call can reach the plugin while
     * disposal runs.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        Log.d("EffectServicePlugin", "onDetachedFromEngine")
        flutterAssets = null
        appContext = null
        channel?.setMethodCallHandler(null)
        channel = null

        releaseResources()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d("EffectServicePlugin", "onMethodCall: " + call.method + "}")
        // The four detection routes differ only in their flags: headshot adds shoulder points,
        // fashion replaces the rects with eye-centered crops, sticker takes the engine's raw
        // landmarks, and the plain route uses none of these. Unknown method names reply
        // notImplemented.
        when (call.method) {
            "getAIHeadshotFaceDetectionResult" ->
                detectFaces(call, result, false, true, false)

            "getFaceDetectionResult" ->
                detectFaces(call, result, false, false, false)

            "getAIFashionFaceDetectionResult" ->
                detectFaces(call, result, true, false, false)

            "getFaceDetectionResultForSticker" ->
                detectFaces(call, result, false, false, true)

            "createShoulderEffect" -> initPoseEstimation(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Only logs the failure. Later detections then run against an engine whose models did not
     * load.
     */
    private fun onModelLoadError(e: Throwable?) {
        Log.e("EffectServicePlugin", "load venus model failed", e)
    }
}
