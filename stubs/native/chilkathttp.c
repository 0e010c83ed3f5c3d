/*
 * Stand-in for the native part of the Chilkat HTTP library (libchilkathttp.so; the library is not
 * served by any registry). The app only calls System.loadLibrary("chilkathttp"); the Java stand-in
 * in stubs/lib/com/chilkatsoft does all the work, so this library exports nothing the app uses.
 * Built with: gcc -shared -fPIC -o libchilkathttp.so chilkathttp.c
 */

/* Not called by anyone; present so the shared object has a symbol of its own. */
int chilkathttp_standin_version(void)
{
    return 1;
}
