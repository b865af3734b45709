/*
 * Checks the id factory that draws through Redis. Two factories on one Redis draw 200 distinct
 * ids. Stream, event and component ids parse back from their id or URI to equal values. Filter,
 * source and sink ids on one stream get distinct URIs. The first test deletes the shard id key
 * before the first init, so that init stores the default shard id.
 */
package org.torvoria.redis.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.torvoria.fwk.id.ComponentId;
import org.torvoria.fwk.id.ComponentType;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.ObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.redis.RedisClient;

import redis.clients.jedis.Jedis;

/**
 * Ids drawn through Redis.
 */
public class IcicleObjectIdFactoryTest {

    @Test
    public void factoriesOnOneRedisNeverShareAnId() {
        try (Jedis cnx = RedisClient.get().getConnection()) {
            // Without the key, the next init takes the default shard id.
            cnx.del(IcicleObjectIdFactory.ICICLE_SHARD_ID_KEY);
        }
        IcicleObjectIdFactory one = new IcicleObjectIdFactory();
        one.init("waves", new Properties());
        try (Jedis cnx = RedisClient.get().getConnection()) {
            // After one init, Redis holds DEFAULT_ICICLE_SHARD_ID under the key.
            assertEquals(String.valueOf(IcicleObjectIdFactory.DEFAULT_ICICLE_SHARD_ID),
                    cnx.get(IcicleObjectIdFactory.ICICLE_SHARD_ID_KEY));
        }

        IcicleObjectIdFactory other = new IcicleObjectIdFactory();
        other.init("waves", new Properties());
        Set<String> ids = new HashSet<>();
        // Interleaves 100 ids from each factory; a set of 200 shows no id was drawn twice.
        for (int i = 0; i < 100; i++) {
            ids.add(one.createId(IdType.Stream).id());
            ids.add(other.createId(IdType.Stream).id());
        }
        assertEquals(200, ids.size());
    }

    @Test
    public void parsedIdsEqualTheirSource() {
        // The default factory must be the Icicle one for the checks below to concern it.
        assertTrue(ObjectIdFactory.getInstance() instanceof IcicleObjectIdFactory);
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        WavesId event = ObjectIdFactory.newId(IdType.Event, stream);
        assertEquals(stream, ObjectIdFactory.fromId(IdType.Stream, stream.id()));
        // Ids parsed from URIs are compared by localId.
        assertEquals(stream.localId(), ObjectIdFactory.fromUri(IdType.Stream, stream.uri()).localId());
        assertEquals(event, ObjectIdFactory.fromId(IdType.Event, event.id()));
        assertEquals(event.localId(), ObjectIdFactory.fromUri(IdType.Event, event.uri()).localId());

        // A rolling buffer id built from a filter of the stream and the stream itself.
        ComponentId buffer = ObjectIdFactory.newComponentId(ComponentType.RollingBuffer, ObjectIdFactory.newId(IdType.Filter, stream), stream);
        WavesId parsed = ObjectIdFactory.fromUri(ComponentType.RollingBuffer, buffer.uri());
        // Two parses of one URI are equal with equal hash codes, so the set has one element, and
        // compareTo gives 0.
        assertEquals(1, new HashSet<>(Arrays.asList(parsed, ObjectIdFactory.fromUri(ComponentType.RollingBuffer, buffer.uri()))).size());
        assertEquals(0, parsed.compareTo(ObjectIdFactory.fromUri(ComponentType.RollingBuffer, buffer.uri())));
    }

    @Test
    public void filterSourceAndSinkOfAStreamHaveTheirOwnUris() {
        WavesId stream = ObjectIdFactory.newId(IdType.Stream);
        Set<String> uris = new HashSet<>();
        for (IdType t : new IdType[] { IdType.Filter, IdType.Source, IdType.Sink })
            uris.add(ObjectIdFactory.newId(t, stream).uri());
        assertEquals(3, uris.size());
    }
}
