/*
 * Static setup that adds this extension's settings to the consumer and producer ConfigDef objects,
 * read by reflection from their static CONFIG fields. It then builds KafkaUtil's admin client from
 * the given properties. init(String) loads the properties from a class path resource and delegates
 * to init(Properties).
 */
package org.apache.kafka.extend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaExtend {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaExtend.class);

    public static void init(String configFile) throws IOException {
        Properties properties = new Properties();
        // The name is resolved as a class path resource, not a file system path, and
        // try-with-resources closes the stream.
        try (InputStream inputStream = ReflectUtil.getResourceAsStream(configFile)) {
            properties.load(inputStream);
            init(properties);
        }
    }

    public static void init(Properties props) {
        LOGGER.info("Start to init...");

        // The consumer and producer definitions are extended before the admin client is built.
        initConsumerConfig();
        initProducerConfig();
        initKafkaUtil(props);

        LOGGER.info("Finish init.");
    }

    private static void initConsumerConfig() {
        LOGGER.info("Start to init consumer...");
        ConfigDef config = (ConfigDef) ReflectUtil.getStaticField(ConsumerConfig.class, "CONFIG");
        KafkaUtil.extendConfig(config);
    }

    private static void initProducerConfig() {
        LOGGER.info("Start to init producer...");
        ConfigDef config = (ConfigDef) ReflectUtil.getStaticField(ProducerConfig.class, "CONFIG");
        KafkaUtil.extendConfig(config);
    }

    private static void initKafkaUtil(Properties props) {
        LOGGER.info("Start to init KafkaUtil...");
        try {
            KafkaUtil.initAdminClient(props);
        } catch (Exception e) {
            LOGGER.error("KafkaUtil error: ", e);
            throw new KafkaException(e);
        }
    }
}
