/*
 * A single instance serves all callers. getInstance stores the given logger on it at every call,
 * so removeSession logs through the logger passed last, even for an ID the map did not hold.
 */
package com.welmelix.wowza.session;

import com.wowza.wms.logging.WMSLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// HTTP sessions by session ID, one checker for the whole module
public class SessionChecker {

  private static final SessionChecker INSTANCE = new SessionChecker();
  private final Map<String, Object> sessions = new ConcurrentHashMap<>();
  private WMSLogger logger;

  public static SessionChecker getInstance(WMSLogger logger) {
    INSTANCE.logger = logger;
    return INSTANCE;
  }

  public void removeSession(String sessionId) {
    sessions.remove(sessionId);
    logger.info("[WelmeLix] removeSession : " + sessionId);
  }
}
