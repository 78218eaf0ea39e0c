package jrockit.jra;

import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.IOException;

/**
 * This class contains definitions for the events supported by
 * the JRA latency logging.
 * 
 * To create a producer to be used when creating JRockit events one
 * can do
 * <pre>
 * import com.bea.jrockit.latency.*;
 * import jrockit.jra.*;
 * <br>
 * static private final EventProducer jrockitProducer = Latency.createJRockitProducer();
 * </pre>
 */
public class Latency {

	/**
	 * Holds the last producer created successfully; null until createJRockitProducer succeeds, and
	 * a later failed call leaves the earlier one in place.
	 */
	private static EventProducer jrockitProducer;
	
	/**
	 * Event type ids, consecutive from 1 to 14.
	 */
	public static final int LA_JAVA_BLOCK = 1;
	public static final int LA_JAVA_WAIT = 2;
	public static final int LA_JAVA_SLEEP = 3;
	public static final int LA_NATIVE_BLOCK = 4;
	public static final int LA_NATIVE_WAIT = 5;
	public static final int LA_NATIVE_SLEEP = 6;
	public static final int LA_WAIT_FOR_EVENT = 7;
	public static final int LA_SOCKET_READ = 8;
	public static final int LA_SOCKET_WRITE = 9;
	public static final int LA_TLA_WORK = 10;
	public static final int LA_THREAD_SUSPENED = 11; //Suspended
	public static final int LA_CLASS_LOAD = 12; //ClassLoad
	public static final int LA_CODEGEN = 13; //CodeGeneration
	public static final int LA_PARK = 14;
	

	/**
	 * Level for this event, for JVM events.
	 */
	public static final short LA_LEVEL_JVM = 0;
	/**
	 * Level for this event, for suspend events.
	 */
	public static final short LA_LEVEL_SUSPEND = 1;
	/**
	 * Level for this event, for class load events.
	 */
	public static final short LA_LEVEL_CLASSLOAD = 2;
	/**
	 * Level for this event, for code generation events.
	 */
	public static final short LA_LEVEL_CODEGEN = 3;
	/**
	 * Level for this event, for java events.
	 */
	public static final short LA_LEVEL_JAVA = 4;


	/**
	 * Loads the producer definition from the system class path. An IOException is printed and null
	 * returned instead of thrown, while getJRockitProducer still returns any earlier producer.
	 */
	public static EventProducer createJRockitProducer() {
		try {
			jrockitProducer = RecordingManager.createProducer(
				ClassLoader.getSystemResource("jrockit/latency/JRockitLatencyProducer.xml"));
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return jrockitProducer;
		
	}
	
	/**
	 * Never creates a producer; returns null until a create call has succeeded.
	 */
	public static EventProducer getJRockitProducer(){
		return jrockitProducer;
	}
}
