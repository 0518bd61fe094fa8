/*
 * Maps player UUIDs to their PlayerData in a concurrent map, creating entries on first lookup and
 * dropping them on removal.
 */
package com.ellazo.data;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerDataManager {
    private final Map<UUID, PlayerData> dataMap;
    
    public PlayerDataManager() {
        this.dataMap = new ConcurrentHashMap<>();
    }
    
    public PlayerData getPlayerData(UUID uuid) {
        // computeIfAbsent creates the entry at most once per UUID, even under concurrent calls.
        return dataMap.computeIfAbsent(uuid, k -> new PlayerData());
    }
    
    public void removePlayerData(UUID uuid) {
        dataMap.remove(uuid);
    }
    
    public boolean hasData(UUID uuid) {
        return dataMap.containsKey(uuid);
    }
    
    public Map<UUID, PlayerData> getAllData() {
        return dataMap;
    }
}
