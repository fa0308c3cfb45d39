package com.fw.gps.TrackIn.activity;

/** The command screen of models 150 and 152; it works as CommandNew. */
public class Setting extends CommandNew {
}
