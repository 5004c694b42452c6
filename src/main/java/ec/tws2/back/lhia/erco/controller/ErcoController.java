/*
 * Exposes three POST endpoints under /erco, each of which hands its inputs straight to the
 * injected ErcoRepository. One answers a question within a conversation and returns the text the
 * repository gives back; the other two start batch jobs and return nothing.
 */
package ec.tws2.back.lhia.erco.controller;

import ec.tws2.back.lhia.erco.data.ConversacionUsuario;
import ec.tws2.back.lhia.erco.service.ErcoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/erco")
public class ErcoController {
	@Autowired
	private ErcoRepository ercoRepository;

	/**
	 * All four query parameters are required, so a missing one is rejected with 400 before the
	 * repository is called. Earlier turns arrive in the body as a JSON array of role and content
	 * objects.
	 */
	@PostMapping("/pregunta")
	public String pregunta(@RequestParam String question, @RequestParam String descripcion, @RequestParam String identificador,
			@RequestParam String usuario, @RequestBody List<ConversacionUsuario> lstConversation) {
		return ercoRepository.findProductsByQuestion(question, descripcion, identificador, usuario, lstConversation);
	}

	/**
	 * Void handlers answer 200 with an empty body once the repository call returns.
	 */
	@PostMapping("/embeddings")
	public void embeddings() {
		ercoRepository.generateEmbeddingsForProducts();
	}

	@PostMapping("/tokens")
	public void tokens() {
		ercoRepository.generateNumTokens();
	}
}
