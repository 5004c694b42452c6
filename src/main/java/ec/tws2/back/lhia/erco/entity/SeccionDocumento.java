/*
 * JPA entity for a stored section of text with its embedding, kept as JSON array text, and the
 * role it serves, kept in descripcion. The generado flag tells whether the embedding exists. score
 * is filled in memory while ranking sections and is never saved.
 */
package ec.tws2.back.lhia.erco.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

@Entity
@Table(name = "seccion_documento")
public class SeccionDocumento {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id_seccion_documento;
	@Column(columnDefinition = "text")
	private String texto;
	/**
	 * JSON array text such as "[1,0]", in the form UtilLhia.cosineSimilarity parses.
	 */
	@Column(columnDefinition = "text")
	private String embedding;
	/**
	 * The DAO queries read 0 as not yet embedded and 1 as embedded. A null value matches neither
	 * query.
	 */
	private Long generado;
	// Rol al que responde la seccion.
	private String descripcion;
	// Solo un valor del ranking, no una columna.
	@Transient
	private double score;

	public Long getId_seccion_documento() {
		return id_seccion_documento;
	}

	public String getTexto() {
		return texto;
	}

	public String getEmbedding() {
		return embedding;
	}

	public void setEmbedding(String embedding) {
		this.embedding = embedding;
	}

	public void setGenerado(Long generado) {
		this.generado = generado;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
}
