// Stand-in for the Aldelin fiscal printer driver (native, not served here): the packet that
// cancels the printer's open transaction.
package pl.aldelin.nfpdrv;

public class AbortTransaction {}
