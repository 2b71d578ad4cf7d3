/*
 * Java peer for a managed callback object: it registers its single native method with the Mono
 * runtime when the class loads, and each run call goes straight to that native method.
 */
package calvavel;

public class Callback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.lanvatia.AIEngine.aiengine_callback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry names the Java-side native method, its JNI signature and the managed handler
		// that implements it.
		__md_methods = 
			"n_run:([BI[BI)I:GetRun_arrayBIarrayBIHandler:Com.Lanvatia.AIEngine/IAiengine_callbackInvoker, Lanvatia_SDK1_CSharp_Wrapper\n" +
			"";
		mono.android.Runtime.register ("YumchaStory.Callback, YumchaStory.Android", Callback.class, __md_methods);
	}

	public Callback ()
	{
		super ();
		// Binds this new Java instance to a managed counterpart of the same registered type.
		mono.android.TypeManager.Activate ("YumchaStory.Callback, YumchaStory.Android", "", this, new java.lang.Object[] {  });
	}

	public int run (byte[] p0, int p1, byte[] p2, int p3)
	{
		return n_run (p0, p1, p2, p3);
	}

	private native int n_run (byte[] p0, int p1, byte[] p2, int p3);

	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created only on the first add, so clearing before any add does nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}

	private java.util.ArrayList refList;
}
