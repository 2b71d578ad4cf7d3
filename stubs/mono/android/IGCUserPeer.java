// Stand-in for the Mono for Android runtime (a host that is not rebuilt here): the interface that the
// runtime's garbage collector bridge calls on each Java peer.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
