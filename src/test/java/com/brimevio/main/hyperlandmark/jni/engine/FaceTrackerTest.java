package com.brimevio.main.hyperlandmark.jni.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimevio.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.brimevio.main.hyperlandmark.jni.landmark.OneFace;
import com.jason.common.utils.FaceInfo;
import com.jason.common.utils.FaceKeyPoint;
import com.jason.common.utils.FaceLandMarkResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job C12 (face beauty): a detected face reaches LandmarkEngine in GL space (x right, y up,
 * -1..1) with its roll taken from the eyes; an empty frame clears it, an empty slot is not a face,
 * and a call after the tracker is destroyed does not block.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceTrackerTest {

    private CountDownLatch latch;

    @Test
    public void c12_detectedFaceIsNormalisedIntoLandmarkEngine() throws Exception {
        FaceTracker tracker = FaceTracker.getInstance();
        tracker.setFaceCallback(() -> latch.countDown()).previewTrack(false).initTracker();
        tracker.setBackCamera(true).prepareFaceTracker(RuntimeEnvironment.getApplication(), 90, 720, 1280);

        FaceKeyPoint[] points = new FaceKeyPoint[106];
        for (int i = 0; i < points.length; i++) {
            points[i] = new FaceKeyPoint(180, 960);
        }
        // eyes on one horizontal line at the top left
        points[104] = new FaceKeyPoint(0, 0);
        points[105] = new FaceKeyPoint(10, 0);
        latch = new CountDownLatch(1);
        tracker.faceDetect(new FaceLandMarkResult[]{
                new FaceLandMarkResult(new FaceInfo(0, 0, 100, 100, 1f), points)}, 720, 1280, false);
        assertTrue(latch.await(5, TimeUnit.SECONDS));

        assertTrue(LandmarkEngine.getInstance().hasFace());
        OneFace face = LandmarkEngine.getInstance().getOneFace(0);
        assertEquals(212, face.vertexPoints.length);
        assertEquals(-0.5f, face.vertexPoints[0], 1e-5f);
        assertEquals(-0.5f, face.vertexPoints[1], 1e-5f);
        assertEquals(-1f, face.vertexPoints[208], 1e-5f);
        assertEquals(1f, face.vertexPoints[209], 1e-5f);
        assertEquals((float) -Math.PI, face.roll, 1e-5f);

        latch = new CountDownLatch(1);
        tracker.faceDetect(new FaceLandMarkResult[0], 720, 1280, false);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertFalse(LandmarkEngine.getInstance().hasFace());

        // an empty slot is skipped and not counted as a face
        latch = new CountDownLatch(1);
        tracker.faceDetect(new FaceLandMarkResult[]{null,
                new FaceLandMarkResult(new FaceInfo(0, 0, 100, 100, 1f), points)}, 720, 1280, false);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals(1, LandmarkEngine.getInstance().getFaceSize());
        assertEquals(-0.5f, LandmarkEngine.getInstance().getOneFace(0).vertexPoints[0], 1e-5f);
        tracker.setTest();
        tracker.destroyTracker();

        // a late call, once the tracker thread has ended, returns instead of waiting for it
        Thread.sleep(500);
        Thread late = new Thread(() -> tracker.prepareFaceTracker(RuntimeEnvironment.getApplication(), 90, 720, 1280));
        late.start();
        late.join(5000);
        assertFalse(late.isAlive());
    }
}
