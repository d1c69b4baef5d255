package de.velverex.virustotaluplink.virustotal.exceptions;

/**
 * Thrown by VirusTotalClient when the API answers HTTP 204 (the request limit is reached).
 */
public class ApiLimitExceededException extends Exception
{
}
