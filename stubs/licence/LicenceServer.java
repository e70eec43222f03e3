// Stand-in for the licence server that GameState.requestAuth asks (not the real server, which
// cannot be had here). It answers every request with a refusal: no start passes the check.
// Run alone: java stubs/licence/LicenceServer.java [port] [delay ms]; tests and the launcher start
// it in-process. The delay stands for a distant server's answer time, so that the waiting shows.
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LicenceServer
{
	public static final String REFUSAL = "\u8ba4\u8bc1\u5931\u8d25\u3002";

	public static HttpServer start(int port, final int delay) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try
			{
				Thread.sleep(delay);
			}
			catch (InterruptedException e)
			{
			}
			byte[] body = REFUSAL.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, args.length > 1 ? Integer.parseInt(args[1]) : 0);
	}
}
