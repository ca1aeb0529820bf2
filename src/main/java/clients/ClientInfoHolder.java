package clients;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import crews.CrewsManager;
import mh.BalanceManager;
import io.reactivex.rxjava3.core.Single;
import paymentapi.ApiClient;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import taxi.TaxiOrder;

/**
 * The user's clients as last loaded from the server. The first one is the default client, and it
 * is the current one.
 */
public class ClientInfoHolder {

    private static final ClientInfoHolder INSTANCE = new ClientInfoHolder();

    private volatile List<ClientInfo> clients;

    public static ClientInfoHolder getInstance() {
        return INSTANCE;
    }

    /** Blocking: loads the user's clients from the server and keeps them. */
    public List<ClientInfo> loadClients() throws IOException {
        clients = ApiClient.get("/clients", new TypeToken<List<ClientInfo>>() {
        }.getType());
        return clients;
    }

    /** Null until the clients are loaded. */
    public List<ClientInfo> getClients() {
        return clients;
    }

    public ClientInfo getDefaultClient() {
        List<ClientInfo> list = clients;
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public ClientInfo getCurrentClient() {
        return getDefaultClient();
    }

    public ClientInfo getClientInfo() {
        return getCurrentClient();
    }

    /** 0 when no client is loaded. */
    public int getCurrentClientId() {
        ClientInfo client = getCurrentClient();
        return client != null ? client.getId() : 0;
    }

    public boolean isMultiClient() {
        List<ClientInfo> list = clients;
        return list != null && list.size() > 1;
    }

    /** Null when no loaded client has this id. */
    public ClientInfo findClient(int id) {
        List<ClientInfo> list = clients;
        if (list != null) {
            for (ClientInfo client : list) {
                if (client.getId() == id) {
                    return client;
                }
            }
        }
        return null;
    }

    public ClientInfo getClient() {
        return getCurrentClient();
    }

    public boolean isClientInfoLoaded() {
        return clients != null;
    }

    public boolean isClientSelected() {
        return getCurrentClient() != null;
    }

    /** The crews on offer now (asked again once the client has funds). */
    public Single<List<TaxiOrder>> getCrews() {
        return CrewsManager.getInstance().loadCrews();
    }

    /** Loads the clients and, with them, the balances. */
    public Single<List<ClientInfo>> loadClientInfo() {
        return Single.fromCallable(() -> {
            BalanceManager.getInstance().loadBalances();
            return loadClients();
        });
    }

    public ClientInfo getClientInfo(int id) {
        return findClient(id);
    }
}
