// Stand-in for PacketEvents' WrapperPlayServerEntitySoundEffect.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerEntitySoundEffect extends PacketWrapper<WrapperPlayServerEntitySoundEffect> {
    /**
     * Only the entity id is kept; PacketEvents' wrapper also carries the sound, its category, the
     * volume and the pitch.
     */
    private int entityId;

    public WrapperPlayServerEntitySoundEffect(PacketSendEvent event) { super(event); }

    public WrapperPlayServerEntitySoundEffect(int entityId) {
        super(PacketType.Play.Server.ENTITY_SOUND_EFFECT);
        this.entityId = entityId;
    }

    @Override
    public void copy(WrapperPlayServerEntitySoundEffect w) { entityId = w.entityId; }

    public int getEntityId() { return entityId; }

    @Override
    public String describe() { return "ENTITY_SOUND_EFFECT " + entityId; }
}
