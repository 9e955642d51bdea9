package com.daldetia.gta6;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the app under Robolectric: starts the content server's stand-in (stubs/backend) as its own process unless it runs, stopped at exit. */
final class AppRunner
{
	/**
	 * The child this class started. It is null when none was started, including when a server was
	 * already listening, and in that case stopBackend fails its assertion.
	 */
	private static Process process;

	static synchronized void startBackend () throws Exception
	{
		// Returns at once when our child runs or when any listener already holds port 443.
		if (process!=null || listening ())
			return;
		String java=System.getProperty ("java.home")+File.separator+"bin"+File.separator+"java";
		process=new ProcessBuilder (java, "stubs/backend/Backend.java").redirectErrorStream (true)
				.redirectOutput (new File ("target/backend.log")).start ();
		Process started=process;
		// The hook captures the local copy, so it still kills this child even after stopBackend
		// has set process to null.
		Runtime.getRuntime ().addShutdownHook (new Thread (() -> started.destroyForcibly ().onExit ().join ()));
		// Up to 300 probes 100 ms apart, about 30 s in all.
		for (int i=0; i < 300 && !listening (); i++)
			Thread.sleep (100);
		assertTrue ("the backend stand-in did not start: see target/backend.log", listening ());
	}

	/** Stops the stand-in that startBackend started, so that the app's requests fail. */
	static synchronized void stopBackend () throws Exception
	{
		assertTrue ("stop the backend stand-in started outside the tests", process!=null);
		process.destroy ();
		process.waitFor ();
		process=null;
	}

	private static boolean listening ()
	{
		// Only a TCP connection is made, with no TLS handshake, so any listener on port 443
		// counts.
		try (Socket https=new Socket ("127.0.0.1", 443))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** The app's start: MainActivity, the manifest's launcher. */
	static MainActivity home ()
	{
		return Robolectric.buildActivity (MainActivity.class).setup ().get ();
	}

	/** Runs the main looper, whose clock moves Picasso's deliveries, until the condition holds; AsyncTasks run on real threads. */
	static void waitFor (BooleanSupplier condition) throws InterruptedException
	{
		// Up to 200 rounds, each sleeping 50 ms of real time and moving the looper clock 100 ms:
		// about 10 s real and 20 s of looper time.
		for (int i=0; i < 200 && !condition.getAsBoolean (); i++)
		{
			Thread.sleep (50);
			shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (100));
		}
		assertTrue (condition.getAsBoolean ());
	}

	/** Waits until the AsyncTasks started so far, which run one at a time, have done their background work, then runs what they posted. */
	static void finishTasks () throws InterruptedException
	{
		CountDownLatch done=new CountDownLatch (1);
		// The serial executor runs tasks in submission order, so this count-down runs only after
		// every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute (done::countDown);
		assertTrue (done.await (30, TimeUnit.SECONDS));
		// Tasks started while this runs are not waited for.
		shadowOf (Looper.getMainLooper ()).idle ();
	}
}
