package de.velverex.virustotaluplink.virustotal.exceptions;

/**
 * Thrown by VirusTotalClient when the API answers HTTP 403 (the key is refused).
 */
public class ApiForbiddenException extends Exception
{
}
