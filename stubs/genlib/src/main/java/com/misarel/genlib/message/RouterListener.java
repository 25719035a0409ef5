// Stand-in for com.misarel.genlib.message.RouterListener of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.message;

import java.util.List;

/**
 * Told when peer routers are lost; the list holds their router ids as Long.
 */
public interface RouterListener {

  void lostRouters(List routerIDs);
}
