/*
 * Starts, at most once per JVM, an in-process ZooKeeper and a single Kafka broker for tests, and
 * publishes their addresses both in the public static fields and as system properties. ZooKeeper
 * comes up first on a port chosen by the OS, because the broker's "zookeeper.connect" setting is
 * built from that port. The broker's port is found by briefly binding a ServerSocket. Both servers
 * keep their data under one new temporary directory.
 */
package org.torvoria;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

/**
 * ZooKeeper and a Kafka broker in this process, on free ports of 127.0.0.1; they stop with the
 * test JVM. Their addresses are set as the "zookeeper.hosts" and "bootstrap.servers" settings.
 */
public final class KafkaServers {
    public static String zookeeperHosts;
    public static String bootstrapServers;

    private static KafkaServerStartable broker;

    public static synchronized void start() throws Exception {
        // broker is assigned just before its startup, so any later call returns here; synchronized
        // lets several test classes share one set of servers.
        if (broker != null)
            return;
        File dir = Files.createTempDirectory("kafka").toFile();
        // The same "zk" folder holds snapshots and logs; 2000 is the tick time in milliseconds.
        ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000);
        // Port 0 lets the OS pick a free port; 60 caps the client connections.
        ServerCnxnFactory zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        zkFactory.startup(zk);
        zookeeperHosts = "127.0.0.1:" + zkFactory.getLocalPort();

        int port;
        // Binding port 0 yields a free port number, and the socket is closed again so the broker
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        bootstrapServers = "127.0.0.1:" + port;
        Properties p = new Properties();
        p.setProperty("zookeeper.connect", zookeeperHosts);
        p.setProperty("broker.id", "0");
        p.setProperty("listeners", "PLAINTEXT://" + bootstrapServers);
        p.setProperty("log.dirs", new File(dir, "logs").getPath());
        // A single broker cannot hold more than one replica of the offsets topic, so the factor is
        // 1 and consumer groups can commit offsets.
        p.setProperty("offsets.topic.replication.factor", "1");
        // No rebalance delay, so a consumer group starts consuming without waiting for more
        // members.
        p.setProperty("group.initial.rebalance.delay.ms", "0");
        broker = new KafkaServerStartable(KafkaConfig.fromProps(p));
        broker.startup();

        // Set only after the broker has started, so code that reads these settings finds both
        // servers running.
        System.setProperty("zookeeper.hosts", zookeeperHosts);
        System.setProperty("bootstrap.servers", bootstrapServers);
    }
}
