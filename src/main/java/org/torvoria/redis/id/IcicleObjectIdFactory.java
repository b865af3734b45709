/*
 * Supplies object ids from an Icicle generator backed by the default shared Redis pool. init must
 * run first: it builds the pool, stores a shard id on Redis if none exists, builds the generator
 * and draws one id as a check.
 */
package org.torvoria.redis.id;

import com.intenthq.icicle.IcicleIdGenerator;
import com.intenthq.icicle.JedisIcicle;
import com.intenthq.icicle.redis.RoundRobinRedisPool;

import java.util.Arrays;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.torvoria.fwk.Configuration;
import org.torvoria.fwk.TechnicalException;
import org.torvoria.fwk.id.IdType;
import org.torvoria.fwk.id.LocalObjectIdFactory;
import org.torvoria.fwk.id.WavesId;
import org.torvoria.fwk.util.PrimitiveUtils;
import org.torvoria.redis.RedisClient;

import redis.clients.jedis.Jedis;

public class IcicleObjectIdFactory extends LocalObjectIdFactory {
	/** Configuration property storing Icicle shard id */
	public static final String ICICLE_SHARD_ID_PROP = "icicle.redis.shard.id";

	/** Default value for Icicle shard id */
	public static final int DEFAULT_ICICLE_SHARD_ID = 123;

	/** Key to store Icicle shard id at on Redis */
	public static final String ICICLE_SHARD_ID_KEY = "icicle-generator-logical-shard-id";

	/** Class logger */
	private static final Logger log = LogManager.getLogger();

	/** Id. generator */
	private IcicleIdGenerator idGenerator;

	/**
	 * Constructor.
	 */
	public IcicleObjectIdFactory() {
		idGenerator = null;
	}

	@Override
	public void init(String name, Properties config) {
		super.init(name, config);

		try {
			// Takes host and port from the redis.host setting, else localhost on the default port,
			// and returns the client all callers share.
			RedisClient redisCli = RedisClient.get();
			redisCli.init(name, config);

			try(Jedis cnx = redisCli.getConnection()) {
				// A shard id already stored on Redis is kept, so the configured value applies only
				// when the key is missing.
				if(cnx.get(ICICLE_SHARD_ID_KEY) == null) {
					// A non-numeric setting throws here and is rethrown below as a
					// TechnicalException.
					int shardId = Integer.parseInt(Configuration.getValue(ICICLE_SHARD_ID_PROP, String.valueOf(DEFAULT_ICICLE_SHARD_ID)));

					log.info("No Icicle shard id. set on Redis server. Assigning value to: {}", PrimitiveUtils.wrap(shardId));
					cnx.set(ICICLE_SHARD_ID_KEY, String.valueOf(shardId));
				}
			}

			idGenerator = new IcicleIdGenerator(new RoundRobinRedisPool(
				Arrays.asList(new JedisIcicle(redisCli.getPool()))
			));

			// Test unique id. generation
			newUniqueId(null, null);
		}
		catch(Exception e) {
			throw new TechnicalException("Icicle id. generator initialization failed", e);
		}
	}

	/**
	 * Type and parent are ignored, and the generator stays null until init has run.
	 */
	@Override
	protected long newUniqueId(IdType type, WavesId parent) {
		return idGenerator.generateId().get().getId();
	}
}
