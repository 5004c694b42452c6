// Stand-in for the OpenAI API, serving on localhost: the embeddings come from a small local model,
// the chat answer is the context that the service sent, cut to max_tokens words. Not the real service.
package openai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenAiStub {
	public static HttpServer start(int port) throws IOException {
		EmbeddingModel model = new AllMiniLmL6V2QuantizedEmbeddingModel();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/embeddings", exchange -> {
			JSONObject request = leer(exchange);
			// Only a single string input is read, and the vector comes from a local model. The
			// OpenAI endpoint also accepts arrays of inputs and adds a usage field, which this
			// stub omits.
			JSONObject item = new JSONObject().put("object", "embedding").put("index", 0)
					.put("embedding", new JSONArray(model.embed(request.getString("input")).content().vector()));
			responder(exchange, new JSONObject().put("object", "list").put("data", new JSONArray().put(item))
					.put("model", request.getString("model")));
		});
		server.createContext("/v1/chat/completions", exchange -> {
			JSONObject request = leer(exchange);
			JSONArray messages = request.getJSONArray("messages");
			String content = "";
			for (int i = 0; i < messages.length(); i++) {
				if (messages.getJSONObject(i).getString("role").equals("user")) {
					content = messages.getJSONObject(i).getString("content");
				}
			}
			int fin = content.lastIndexOf("usuario:");
			String contexto = content.substring(content.indexOf("contexto:") + 9, fin < 0 ? content.length() : fin).trim();
			String[] palabras = contexto.split("\\s+");
			// Where OpenAI generates text, this stub copies the context from the last user message
			// and cuts it at max_tokens words, not tokens.
			String answer = String.join(" ", Arrays.copyOf(palabras, Math.min(palabras.length, request.getInt("max_tokens"))));
			JSONObject message = new JSONObject().put("role", "assistant").put("content", answer);
			responder(exchange, new JSONObject().put("choices", new JSONArray()
					.put(new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop"))));
		});
		server.start();
		return server;
	}

	private static JSONObject leer(HttpExchange exchange) throws IOException {
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void responder(HttpExchange exchange, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("OpenAI stand-in on port " + port);
	}
}
