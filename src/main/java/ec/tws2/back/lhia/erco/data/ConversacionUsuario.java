package ec.tws2.back.lhia.erco.data;

// One chat message, sent as {"role":…,"content":…}.
public record ConversacionUsuario(String role, String content) {
}
