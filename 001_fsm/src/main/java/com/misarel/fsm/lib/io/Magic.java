/*
 * Integer constants naming product codes and resource magic numbers. A Metron writer prints the
 * pair it was built with into a hex header, and readHdr throws when a file's header values differ
 * from the reader's own.
 */
package com.misarel.fsm.lib.io;

/**
  Defines product codes and resource magic numbers.
*/

public interface Magic
{
  //Product codes for MetronFileReader/Writer.
  public final static int PROD_FAA = 0x0FAA;
  /**
   * Headers print these in lowercase hex without padding, so 0xBAAD appears as 0xbaad.
   */
  public final static int PROD_MTS = 0xBAAD;
  public final static int PROD_NODESTAR = 0xDCBD;
  /**
   * Short values stay short in the header: 0xA4 is written as 0xa4, and readHdr compares the
   * parsed value against 164.
   */
  public final static int PROD_TERRALIGN = 0xA4;

  //TerraAlign magic numbers.
  public final static int MAGIC_PASSWORD_FILE  = 0xC0DE;

  //FSM magic numbers.
  public final static int MAGIC_FSM_CONFIG     = 0xFAA0;
  /**
   * FSM magic numbers rise by one from 0xFAA0 to 0xFAB6 with no gaps or repeats.
   */
  public final static int MAGIC_FLIGHTS        = 0xFAA1;
  public final static int MAGIC_COMM_CONFIG    = 0xFAA2;
  public final static int MAGIC_CARRIER_INFO   = 0xFAA3;
  public final static int MAGIC_AIRPORT_LIST   = 0xFAA4;
  public final static int MAGIC_EQUIP_LIST     = 0xFAA5;
  public final static int MAGIC_ICON_INFO      = 0xFAA6;
  public final static int MAGIC_CENTER_INFO    = 0xFAA7;
  public final static int MAGIC_FADE_DATA      = 0xFAA8;
  public final static int MAGIC_FSM_SERVER_CONFIG  = 0xFAA9;
  public final static int MAGIC_ALARM_MGR_CONFIG  = 0xFAAA;
  public final static int MAGIC_ETMS_MGR_CONFIG   = 0xFAAB;
  public final static int MAGIC_FSM_MGR_CONFIG   = 0xFAAC;
  public final static int MAGIC_GDP_PARAM_DATA   = 0xFAAD;
  public final static int MAGIC_FA_PARAM_DATA   = 0xFAAE;
  public final static int MAGIC_BLK_PARAM_DATA   = 0xFAAF;
  public final static int MAGIC_GS_PARAM_DATA   = 0xFAB0;
  public final static int MAGIC_AAR_PARAM_DATA   = 0xFAB1;
  public final static int MAGIC_CNX_DELAY_FLTS   = 0xFAB2;
  public final static int MAGIC_AHLD_PARAM_DATA   = 0xFAB3;
  public final static int MAGIC_GHLD_PARAM_DATA   = 0xFAB4;
  public final static int MAGIC_COMP_PARAM_DATA   = 0xFAB5;
  /**
   * Keep any new magic number distinct, since the header check tells resources apart only by this
   * value.
   */
  public final static int MAGIC_OPSNET_DATA   = 0xFAB6;

}
