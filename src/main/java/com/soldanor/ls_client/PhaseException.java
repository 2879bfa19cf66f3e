package com.soldanor.ls_client;

/**
 * The session was disposed while an operation on it was in progress or about to start.
 */
class PhaseException extends Exception {
}
