/*
 * Creates one session store and shares it between the API client and the repository.
 */
package ir.lansavan.app

import android.app.Application

/** Single dependency container. */
class AppContainer(app: Application) {
    val session = SessionStore(app)
    /**
     * The lambda adds the VPN header only when vpnActive(app) is true; otherwise the map is empty.
     */
    val api = ApiClient(session) {
        buildMap { if (vpnActive(app)) put("x-lansavan-vpn", "1") }
    }
    val repo = LansavanRepository(api, session, app)
}
