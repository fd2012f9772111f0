// Stand-in for the Aldelin fiscal printer driver (native, not served here): a packet whose fields
// jnfpdrv sends to the printer.
package pl.aldelin.nfpdrv;

public class Packet {
  String packetSend;
  int isCrc;

  public void setPacketSend(String packetSend) {
    this.packetSend = packetSend;
  }

  public void setIsCrc(int isCrc) {
    this.isCrc = isCrc;
  }
}
