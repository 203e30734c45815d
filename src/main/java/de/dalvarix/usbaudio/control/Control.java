package de.dalvarix.usbaudio.control;

/**
 * Generic controls
 */

public abstract class Control
{

}
