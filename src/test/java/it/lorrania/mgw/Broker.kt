package it.lorrania.mgw

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The live-data broker: Debian's mosquitto, run on a free loopback port of this machine for the
 * start command and the tests (its log in target/mosquitto-PORT.log), and a sensor publishing
 * live updates to it.
 */
class Broker : AutoCloseable {

    val port: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** The address the SDK's setting quadarix.liveDataMqtt takes to reach the broker. */
    val url = "tcp://127.0.0.1:$port"

    private val process = ProcessBuilder("/usr/sbin/mosquitto", "-p", "$port")
        .redirectErrorStream(true).redirectOutput(File("target/mosquitto-$port.log")).start()

    init {
        // It ends with this process too, should a run end without closing it.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        var tries = 0
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && tries++ < 100) { "mosquitto does not listen on $port: " + File("target/mosquitto-$port.log").readText() }
            Thread.sleep(50)
        }
    }

    /** Publishes [payload] on [topic] (QoS 1), as a venue's sensor would. */
    fun publish(topic: String, payload: String) {
        MqttClient(url, MqttClient.generateClientId(), MemoryPersistence()).apply {
            connect()
            publish(topic, MqttMessage(payload.toByteArray()).apply { qos = 1 })
            disconnect()
            close()
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
