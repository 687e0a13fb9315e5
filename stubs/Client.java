// Stand-in for the GloryRSPS game client, an outside program that can't be had here; stubs/serve builds it into client.jar.
// When started it writes one line to client.log in its working folder, with the maximum heap it got, and exits.

import java.io.FileWriter;
import java.io.IOException;

public class Client {

    public static void main(String[] args) throws IOException {
        long maxHeap = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        try (FileWriter log = new FileWriter("client.log")) {
            log.write("GloryRSPS stand-in client started, max heap " + maxHeap + " MB\n");
        }
    }
}
