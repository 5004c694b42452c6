package ec.tws2.back.lhia.erco.util;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilLhia {
	// Coseno entre dos embeddings guardados como texto JSON ("[0.1,...]").
	public double cosineSimilarity(String embedding1, String embedding2) {
		JSONArray a = new JSONArray(embedding1);
		JSONArray b = new JSONArray(embedding2);
		double producto = 0, normaA = 0, normaB = 0;
		for (int i = 0; i < a.length(); i++) {
			double x = a.getDouble(i), y = b.getDouble(i);
			producto += x * y;
			normaA += x * x;
			normaB += y * y;
		}
		return producto / (Math.sqrt(normaA) * Math.sqrt(normaB));
	}

	// Recibe el JSON de un elemento de "data" y devuelve su embedding como texto JSON.
	public String parseEmbedding(String elemento) {
		return new JSONObject(elemento).getJSONArray("embedding").toString();
	}

	public LocalDateTime fechaEcuador() {
		return LocalDateTime.now(ZoneId.of("America/Guayaquil"));
	}
}
