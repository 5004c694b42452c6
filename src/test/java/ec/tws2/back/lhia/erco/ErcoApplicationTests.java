/*
 * Integration tests that start the whole application on a random port and point both of its OpenAI
 * URLs at a local HTTP server. They drive the /erco endpoints over HTTP and check the results in
 * the database. Rows are seeded and read with JdbcTemplate, and all test data uses identificador
 * or descripcion values beginning with test-. That prefix lets the cleanup, run before and after
 * each test, delete only test rows. Expected prompts values are computed with jtokkit using one
 * fixed encoding.
 */
package ec.tws2.back.lhia.erco;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.ModelType;

import ec.tws2.back.lhia.erco.dao.SeccionDocumentoDAO;
import ec.tws2.back.lhia.erco.data.ConversacionUsuario;
import ec.tws2.back.lhia.erco.entity.SeccionDocumento;
import ec.tws2.back.lhia.erco.service.impl.ErcoRepositoryImpl;
import ec.tws2.back.lhia.erco.util.UtilLhia;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import openai.OpenAiStub;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ErcoApplicationTests {
	private static final String CREDITO = "El crédito de consumo se paga en cuotas mensuales de hasta 60 meses.";
	private static final String AHORRO = "Las cuentas de ahorro pagan un interés del 3% anual.";
	/**
	 * The expected token counts come from this encoding, so the prompts assertions only pass if
	 * the service counts tokens the same way.
	 */
	private static final Encoding ENCODING = Encodings.newLazyEncodingRegistry().getEncodingForModel(ModelType.CUSHMAN_CODEX);
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private ErcoRepositoryImpl erco;
	@Autowired
	private SeccionDocumentoDAO seccionDAO;

	/**
	 * Starts the local server before the Spring context is built; port 0 lets the OS pick a free
	 * port. It then overrides the two URL properties so both the embeddings and chat paths share
	 * that base.
	 */
	@DynamicPropertySource
	static void openai(DynamicPropertyRegistry registry) throws IOException {
		String base = "http://127.0.0.1:" + OpenAiStub.start(0).getAddress().getPort() + "/v1/";
		registry.add("openai.url", () -> base + "embeddings");
		registry.add("openai.urlAnswer2", () -> base + "chat/completions");
	}

	/**
	 * Detail rows are deleted first because they point to their conversation through
	 * id_conversacion. Running this after each test as well keeps leftover test rows out of later
	 * runs.
	 */
	@BeforeEach
	@AfterEach
	void limpiar() {
		jdbc.update("delete from conversacion_detalle where id_conversacion in (select id_conversacion from conversacion where identificador like 'test-%')");
		jdbc.update("delete from conversacion where identificador like 'test-%'");
		jdbc.update("delete from seccion_documento where descripcion like 'test-%'");
	}

	/**
	 * Inserts a section and returns its generated id. A null embedding stores generado 0, which
	 * the embeddings job selects; any other value stores 1, which findAllRoles can return.
	 */
	private long seccion(String texto, String rol, String embedding) {
		return jdbc.queryForObject("insert into seccion_documento (texto, descripcion, generado, embedding) values (?, ?, ?, ?) returning id_seccion_documento",
				Long.class, texto, rol, embedding == null ? 0 : 1, embedding);
	}

	/**
	 * Every question goes to the single conversation test-conv as user ana, which filas reads back
	 * in insertion order.
	 */
	private String preguntar(String question, String rol, List<ConversacionUsuario> turnos) {
		return rest.postForObject("/erco/pregunta?question={q}&descripcion={d}&identificador=test-conv&usuario=ana", turnos, String.class, question, rol);
	}

	private List<Map<String, Object>> filas() {
		return jdbc.queryForList("select d.rol, d.mensaje, d.score, d.prompts from conversacion_detalle d join conversacion c using (id_conversacion)"
				+ " where c.identificador = 'test-conv' order by d.id_conversacion_detalle");
	}

	/**
	 * The expected prompts value for a row is the token count of its mensaje as a string, matching
	 * the string column.
	 */
	private static String tokens(Map<String, Object> fila) {
		return String.valueOf(ENCODING.countTokens((String) fila.get("mensaje")));
	}

	@Test
	void preguntaGuardaLaConversacionConElContextoDelRol() {
		// Embeddings come from the service itself, so stored vectors and question vectors use the
		// same model.
		seccion(AHORRO, "test-asesor", erco.generateEmbedding(AHORRO));
		seccion(CREDITO, "test-asesor", erco.generateEmbedding(CREDITO));
		String respuesta = preguntar("En cuantos meses se paga el credito de consumo", "test-asesor", List.of());

		assertThat(respuesta).contains("hasta 60 meses");
		List<Map<String, Object>> filas = filas();
		// One question is expected to store exactly three rows: the system prompt, the user
		// message with its context, and the assistant answer.
		assertThat(filas).extracting(f -> f.get("rol")).containsExactly("system", "user", "assistant");
		// Only the best-matching section should reach the context: the credit text must appear and
		// the savings text must not.
		assertThat((String) filas.get(1).get("mensaje")).contains(CREDITO).doesNotContain("ahorro");
		// The chosen section's score must exceed 0.77 and be saved identically on both the user
		// row and the assistant row.
		assertThat((Double) filas.get(1).get("score")).isGreaterThan(0.77).isEqualTo(filas.get(2).get("score"));
		assertThat(filas.get(1).get("prompts")).isEqualTo(tokens(filas.get(1)));
		assertThat(filas.get(2).get("prompts")).isEqualTo(tokens(filas.get(2)));

		// A follow-up question, with the earlier turns in the body, is expected to add only a user
		// row and an assistant row, so the system row appears once per conversation.
		preguntar("Y la tasa", "test-asesor", List.of(new ConversacionUsuario("user", "En cuantos meses"), new ConversacionUsuario("assistant", respuesta)));
		assertThat(filas()).extracting(f -> f.get("rol")).containsExactly("system", "user", "assistant", "user", "assistant");
	}

	@Test
	void preguntasConcurrentesGuardanElSystemDeSuRol() {
		List<String> roles = List.of("test-asesor", "test-cajero");
		// Both roles are asked at once, each under its own identificador. The test fails if
		// concurrent requests mixed up their system prompts. The trailing space in the expected
		// text stops a longer role name from matching.
		roles.parallelStream().forEach(rol -> rest.postForObject("/erco/pregunta?question=credito&descripcion={d}&identificador={d}&usuario=ana", List.of(), String.class, rol, rol));
		for (String rol : roles) {
			assertThat(jdbc.queryForObject("select d.mensaje from conversacion_detalle d join conversacion c using (id_conversacion) where c.identificador = ? and d.rol = 'system'",
					String.class, rol)).contains("ROL DE " + rol + " ");
		}
	}

	@Test
	void embeddingsSoloLlenaLasSeccionesSinGenerar() {
		long nueva = seccion("Los pagos de servicios se hacen en ventanilla.", "test-cajero", null);
		long generada = seccion("Apertura de cuentas.", "test-cajero", "[1,0]");
		rest.postForObject("/erco/embeddings", null, Void.class);

		// The section that had no embedding must end with generado 1 and a vector of 384 values,
		// the length the local model produces.
		Map<String, Object> fila = jdbc.queryForMap("select embedding, generado from seccion_documento where id_seccion_documento = ?", nueva);
		assertThat(fila.get("generado")).isEqualTo(1L);
		assertThat(new JSONArray((String) fila.get("embedding")).length()).isEqualTo(384);
		// The section that was already generated must keep its "[1,0]" untouched.
		assertThat(jdbc.queryForObject("select embedding from seccion_documento where id_seccion_documento = ?", String.class, generada)).isEqualTo("[1,0]");
	}

	@Test
	void tokensRecuentaSoloUserYAssistant() {
		// Seeds one row per role, each with prompts set to 'x'. After /erco/tokens, the system row
		// must still read 'x', while the user and assistant rows hold their token counts.
		long id = jdbc.queryForObject("insert into conversacion (usuario, identificador) values ('ana', 'test-conv') returning id_conversacion", Long.class);
		for (String rol : List.of("system", "user", "assistant")) {
			jdbc.update("insert into conversacion_detalle (id_conversacion, rol, mensaje, score, prompts) values (?, ?, ?, 0, 'x')", id, rol, "mensaje de " + rol);
		}
		rest.postForObject("/erco/tokens", null, Void.class);

		List<Map<String, Object>> filas = filas();
		assertThat(filas).extracting(f -> f.get("prompts")).containsExactly("x", tokens(filas.get(1)), tokens(filas.get(2)));
	}

	@Test
	void preguntaSinContextoDelRolSeEnviaSinInformacionYScoreCero() {
		seccion(AHORRO, "test-asesor", erco.generateEmbedding(AHORRO));
		// The credit section belongs to another role, so for test-asesor only the savings text is
		// available. The local chat server echoes back the context it receives, so the reply's
		// opening shows what the service sent as context.
		seccion(CREDITO, "test-otro", erco.generateEmbedding(CREDITO));
		String respuesta = preguntar(CREDITO, "test-asesor", List.of());

		assertThat(respuesta).startsWith("información no encontrada");
		// Every stored row is expected to carry score 0.0 when no section was used.
		assertThat(filas()).extracting(f -> f.get("score")).containsOnly(0.0);
	}

	@Test
	void findAllRolesSoloDaLasSeccionesGeneradasDelRol() {
		long generada = seccion("a", "test-asesor", "[1,0]");
		seccion("b", "test-asesor", null);
		seccion("c", "test-otro", "[1,0]");
		// Only the generated section of the asked role comes back. The section with generado 0 and
		// the section of another role are both filtered out by the query.
		assertThat(seccionDAO.findAllRoles("test-asesor")).extracting(SeccionDocumento::getId_seccion_documento).containsExactly(generada);
	}

	@Test
	void cosineSimilarityDeParalelosYDeOrtogonales() {
		UtilLhia util = new UtilLhia();
		// Parallel vectors give 1. In the next line, [1,2,3]·[3,0,-1] = 3 + 0 − 3 = 0, so
		// orthogonal vectors give 0.
		assertThat(util.cosineSimilarity("[1,2,3]", "[2,4,6]")).isCloseTo(1.0, within(1e-9));
		assertThat(util.cosineSimilarity("[1,2,3]", "[3,0,-1]")).isCloseTo(0.0, within(1e-9));
	}
}
