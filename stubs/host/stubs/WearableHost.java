/*
 * Stand-in for Google Play services' Data Layer, the host of com.google.android.gms.wearable,
 * which these machines lack: a Robolectric shadow of Wearable whose clients do the Data Layer's
 * work inside this one process. The phone and the watch are the two ends of this same app: the
 * local node puts data items and sends messages, the one connected peer receives them, and both
 * are delivered to this app's listeners and to the WearableListenerServices of its manifest whose
 * intent-filters take the path, created as the system creates a service. Tasks complete on the
 * main looper, as the real ones do. Only the members that the app's sources call.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps one shared store of data items and one list of message listeners in static fields, cleared
 * whenever Robolectric's application object changes. Each of the six Wearable getters calls fresh
 * first. Message and data-change delivery is posted to the main looper, so a test sees it only
 * after that looper runs the posted work.
 */
@Implements(Wearable.class)
public class WearableHost {
    public static final NodeInfo LOCAL = new NodeInfo("kors-local", "Это устройство");
    public static final NodeInfo PEER = new NodeInfo("kors-peer", "KORS FIT");

    private static final Map<String, byte[]> items = new LinkedHashMap<>();
    private static final List<MessageClient.OnMessageReceivedListener> listeners =
            new CopyOnWriteArrayList<>();
    private static final AtomicInteger requests = new AtomicInteger();
    private static Object owner;

    /** Each Robolectric application runs on a fresh pair of devices: earlier items are gone. */
    private static synchronized Context fresh(Context context) {
        Object application = RuntimeEnvironment.getApplication();
        if (owner != application) {
            owner = application;
            items.clear();
            listeners.clear();
        }
        return context.getApplicationContext();
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return Messages.of(fresh(context));
    }

    @Implementation
    protected static MessageClient getMessageClient(Activity activity) {
        return Messages.of(fresh(activity));
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        fresh(context);
        return allocate(Nodes.class);
    }

    @Implementation
    protected static NodeClient getNodeClient(Activity activity) {
        return getNodeClient((Context) activity);
    }

    @Implementation
    protected static DataClient getDataClient(Context context) {
        return Data.of(fresh(context));
    }

    @Implementation
    protected static DataClient getDataClient(Activity activity) {
        return Data.of(fresh(activity));
    }

    private static void onMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    /**
     * The manifest's listener services whose intent-filter takes this action and path, each
     * created, handed the event and destroyed, as the system does.
     */
    private static void toServices(Context context, String action, String path,
            java.util.function.Consumer<WearableListenerService> deliver) {
        Intent intent = new Intent(action, Uri.parse("wear://" + LOCAL.getId() + path))
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends WearableListenerService> type =
                        (Class<? extends WearableListenerService>) Class.forName(info.serviceInfo.name);
                ServiceController<? extends WearableListenerService> service =
                        Robolectric.buildService(type, intent).create();
                deliver.accept(service.get());
                service.destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean matches(Uri query, int filter, String uri) {
        Uri item = Uri.parse(uri);
        String host = query.getHost();
        if (host != null && !"*".equals(host) && !host.equals(item.getHost())) return false;
        String path = query.getPath() == null ? "" : query.getPath();
        return filter == DataClient.FILTER_PREFIX ? item.getPath().startsWith(path)
                : item.getPath().equals(path);
    }

    private static synchronized List<DataItem> find(Uri query, int filter) {
        List<DataItem> found = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : items.entrySet()) {
            if (matches(query, filter, entry.getKey())) found.add(new Item(entry.getKey(), entry.getValue()));
        }
        return found;
    }

    public static final class NodeInfo implements Node {
        private final String id;
        private final String name;

        NodeInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public String getId() { return id; }
        @Override public String getDisplayName() { return name; }
        /**
         * Always true here, whereas the real node reports whether it is actually nearby.
         */
        @Override public boolean isNearby() { return true; }
    }

    /*
     * The clients are made without their constructors, as the buffers are: GoogleApi's
     * constructor would register them with Google Play services, which is not there.
     */
    private static final class Messages extends MessageClient {
        private Context context;

        private Messages() {
            super((Context) null, null);
        }

        static Messages of(Context context) {
            Messages client = allocate(Messages.class);
            client.context = context;
            return client;
        }

        @Override public Task<Void> addListener(OnMessageReceivedListener listener) {
            listeners.add(listener);
            return Tasks.forResult(null);
        }

        @Override public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
            return Tasks.forResult(listeners.remove(listener));
        }

        @Override public Task<Integer> sendMessage(String node, String path, byte[] data) {
            if (!PEER.getId().equals(node)) {
                return Tasks.forException(new IllegalArgumentException("Unknown node " + node));
            }
            int id = requests.incrementAndGet();
            MessageEvent event = new Message(id, path, data);
            onMain(() -> {
                for (OnMessageReceivedListener listener : listeners) listener.onMessageReceived(event);
                toServices(context, ACTION_MESSAGE_RECEIVED, path, service -> service.onMessageReceived(event));
            });
            return Tasks.forResult(id);
        }

        @Override public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<Void> addRpcService(RpcService service, String path) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<Void> addRpcService(RpcService service, String path, String pkg) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<Boolean> removeRpcService(RpcService service) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<byte[]> sendRequest(String node, String path, byte[] data) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Nodes extends NodeClient {
        private Nodes() {
            super((Context) null, null);
        }

        /**
         * Always this one fixed peer, whereas the real client lists the nodes that are actually
         * connected, which may be none.
         */
        @Override public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(List.of(PEER));
        }

        @Override public Task<Node> getLocalNode() {
            return Tasks.forResult(LOCAL);
        }

        @Override public Task<String> getCompanionPackageForNode(String node) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<String> getNodeId(String name) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class Data extends DataClient {
        private Context context;

        private Data() {
            super((Context) null, null);
        }

        static Data of(Context context) {
            Data client = allocate(Data.class);
            client.context = context;
            return client;
        }

        /** Stores the item under wear://<local node><path>; a change reaches the listener services. */
        @Override public Task<DataItem> putDataItem(PutDataRequest request) {
            String uri = "wear://" + LOCAL.getId() + request.getUri().getPath();
            byte[] data = request.getData() == null ? new byte[0] : request.getData().clone();
            boolean changed;
            synchronized (WearableHost.class) {
                changed = !Arrays.equals(items.put(uri, data), data);
            }
            Item item = new Item(uri, data);
            if (changed) {
                onMain(() -> toServices(context, ACTION_DATA_CHANGED, item.getUri().getPath(),
                        service -> service.onDataChanged(Events.of(List.of(new Changed(item))))));
            }
            return Tasks.forResult(item);
        }

        @Override public Task<DataItemBuffer> getDataItems(Uri uri) {
            return getDataItems(uri, FILTER_LITERAL);
        }

        @Override public Task<DataItemBuffer> getDataItems(Uri uri, int filter) {
            return Tasks.forResult(Items.of(find(uri, filter)));
        }

        /**
         * Removing items here reaches no listener or listener service, whereas the real Data Layer
         * reports deletions as TYPE_DELETED data events.
         */
        @Override public Task<Integer> deleteDataItems(Uri uri) {
            return deleteDataItems(uri, FILTER_LITERAL);
        }

        @Override public Task<Integer> deleteDataItems(Uri uri, int filter) {
            int removed = 0;
            synchronized (WearableHost.class) {
                for (Iterator<String> keys = items.keySet().iterator(); keys.hasNext(); ) {
                    if (matches(uri, filter, keys.next())) {
                        keys.remove();
                        removed++;
                    }
                }
            }
            return Tasks.forResult(removed);
        }

        /**
         * Registering data listeners throws in this stub, while the real DataClient accepts them;
         * data changes reach only the manifest's listener services.
         */
        @Override public Task<Void> addListener(OnDataChangedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filter) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<Boolean> removeListener(OnDataChangedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<DataItem> getDataItem(Uri uri) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<DataItemBuffer> getDataItems() {
            throw new UnsupportedOperationException();
        }

        @Override public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            throw new UnsupportedOperationException();
        }

        @Override public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
            throw new UnsupportedOperationException();
        }
    }

    private record Message(int getRequestId, String getPath, byte[] getData) implements MessageEvent {
        @Override public String getSourceNodeId() { return LOCAL.getId(); }
    }

    private record Item(String uri, byte[] data) implements DataItem {
        @Override public Uri getUri() { return Uri.parse(uri); }
        @Override public byte[] getData() { return data; }
        @Override public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
        /**
         * Always empty: putDataItem ignores the request's assets, whereas real data items carry
         * the assets that were put with them.
         */
        @Override public Map<String, DataItemAsset> getAssets() { return Map.of(); }
        @Override public DataItem freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    private record Changed(DataItem getDataItem) implements DataEvent {
        @Override public int getType() { return TYPE_CHANGED; }
        @Override public DataEvent freeze() { return this; }
        @Override public boolean isDataValid() { return true; }
    }

    /** Makes an object without running its constructors. */
    private static <T> T allocate(Class<T> type) {
        try {
            java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            Object unsafe = field.get(null);
            return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The buffers hold their entries in a list; release lets them go. They are made without their
     * constructors, which need a DataHolder: Robolectric's class loader leaves DataHolder's own
     * constructor unverifiable.
     */
    private static final class Items extends DataItemBuffer {
        private List<DataItem> list;

        private Items() {
            super(null);
        }

        static Items of(List<DataItem> list) {
            Items items = allocate(Items.class);
            items.list = list;
            return items;
        }

        @Override public Iterator<DataItem> iterator() { return list.iterator(); }
        @Override public int getCount() { return list.size(); }
        @Override public void release() { list = List.of(); }
    }

    private static final class Events extends DataEventBuffer {
        private List<DataEvent> list;

        private Events() {
            super(null);
        }

        static Events of(List<DataEvent> list) {
            Events events = allocate(Events.class);
            events.list = list;
            return events;
        }

        @Override public Iterator<DataEvent> iterator() { return list.iterator(); }
        @Override public int getCount() { return list.size(); }
        @Override public void release() { list = List.of(); }
    }
}
