/*
 * Contract the controller calls: one method answers a question and returns text, and two methods
 * run batch jobs over stored rows.
 */
package ec.tws2.back.lhia.erco.service;

import ec.tws2.back.lhia.erco.data.ConversacionUsuario;

import java.util.List;

public interface ErcoRepository {
	String findProductsByQuestion(String question, String descripcion, String identificador, String usuario, List<ConversacionUsuario> lstConversation);

	void generateEmbeddingsForProducts();

	void generateNumTokens();
}
