/*
 * Forwards SensorEventListener callbacks into the Mono runtime. The static block registers the
 * class with its native method table, the constructor links each new object to a managed peer, and
 * both callbacks hand their arguments unchanged to native methods.
 */
package alrevia;

public class AccelerometerWrapper_SensorEventListener
	implements
		mono.android.IGCUserPeer,
		android.hardware.SensorEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAccuracyChanged:(Landroid/hardware/Sensor;I)V:GetOnAccuracyChanged_Landroid_hardware_Sensor_IHandler:Android.Hardware.ISensorEventListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"n_onSensorChanged:(Landroid/hardware/SensorEvent;)V:GetOnSensorChanged_Landroid_hardware_SensorEvent_Handler:Android.Hardware.ISensorEventListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Core.Device.Sensors.AccelerometerWrapper+SensorEventListener, Core.XA", AccelerometerWrapper_SensorEventListener.class, __md_methods);
	}


	public AccelerometerWrapper_SensorEventListener ()
	{
		super ();
		// Subclass constructors also pass through here but skip activation; an exact instance is
		// activated with an empty constructor signature and no arguments.
		if (getClass () == AccelerometerWrapper_SensorEventListener.class)
			mono.android.TypeManager.Activate ("Core.Device.Sensors.AccelerometerWrapper+SensorEventListener, Core.XA", "", this, new java.lang.Object[] {  });
	}


	public void onAccuracyChanged (android.hardware.Sensor sensor, int accuracy)
	{
		n_onAccuracyChanged (sensor, accuracy);
	}

	private native void n_onAccuracyChanged (android.hardware.Sensor sensor, int accuracy);


	public void onSensorChanged (android.hardware.SensorEvent event)
	{
		n_onSensorChanged (event);
	}

	private native void n_onSensorChanged (android.hardware.SensorEvent event);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so a peer that never adds allocates no list;
		// duplicate objects are kept.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Empties the list but keeps it allocated; before any add this does nothing.
		if (refList != null)
			refList.clear ();
	}
}
