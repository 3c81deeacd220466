package cn.elvetro.manga.ui;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

import localserver.LocalServer;

/**
 * The application Robolectric runs: the real BukaApp, with what the host lacks supplied around
 * it. The host has no native libraries, so SoLoader runs in test mode and the image pipeline keeps
 * its pictures in Java buffers with native code turned off. The app's hosts point at the server
 * replacement (localserver) before the app starts.
 */
public class TestBukaApp extends BukaApp {

	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		// the hosts the app reads while starting point at the server replacement from the first
		try {
			LocalServer.startForApp();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
		Fresco.shutDown();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.experiment().setNativeCodeDisabled(true)
				.setDownsampleEnabled(true)
				.build());
	}
}
