/*
 * JPA entity for one message of a conversation, stored in conversacion_detalle and tied to its
 * Conversacion row through the id_conversacion foreign key. Each row carries the role, the message
 * text, a score and a prompts string.
 */
package ec.tws2.back.lhia.erco.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

@Entity
@Table(name = "conversacion_detalle")
public class ConversacionDetalle {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id_conversacion_detalle;
	/**
	 * Despite its name, this field holds the whole Conversacion entity. Many detail rows point to
	 * one conversation through the id_conversacion join column.
	 */
	@ManyToOne
	@JoinColumn(name = "id_conversacion")
	private Conversacion id_conversacion;
	private String rol;
	/**
	 * A text column, so long messages with context are not limited to the default 255-character
	 * string column.
	 */
	@Column(columnDefinition = "text")
	private String mensaje;
	private double score;
	/**
	 * The tests expect this to hold the token count of mensaje written as a string.
	 */
	private String prompts;
	private LocalDateTime fecha;

	public String getRol() {
		return rol;
	}

	public void setRol(String rol) {
		this.rol = rol;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public void setPrompts(String prompts) {
		this.prompts = prompts;
	}

	public void setId_conversacion(Conversacion id_conversacion) {
		this.id_conversacion = id_conversacion;
	}

	public void setFecha(LocalDateTime fecha) {
		this.fecha = fecha;
	}
}
