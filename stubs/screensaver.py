#!/usr/bin/python3
"""Stand-in org.freedesktop.ScreenSaver D-Bus service for testing the Linux idle inhibitor.

Owns org.freedesktop.ScreenSaver on the session bus (DBUS_SESSION_BUS_ADDRESS) and answers
Inhibit(app, reason) with a uint32 cookie and UnInhibit(cookie), printing each call.
Run: dbus-run-session -- sh -c 'stubs/screensaver.py & sleep 1; <program>'
"""
import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

NAME = "org.freedesktop.ScreenSaver"


class ScreenSaver(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/org/freedesktop/ScreenSaver")
        self.next_cookie = 1

    @dbus.service.method(NAME, in_signature="ss", out_signature="u")
    def Inhibit(self, app, reason):
        cookie = self.next_cookie
        self.next_cookie += 1
        print(f"Inhibit({str(app)!r}, {str(reason)!r}) -> {cookie}", flush=True)
        return dbus.UInt32(cookie)

    @dbus.service.method(NAME, in_signature="u")
    def UnInhibit(self, cookie):
        print(f"UnInhibit({cookie})", flush=True)


DBusGMainLoop(set_as_default=True)
bus = dbus.SessionBus()
name = dbus.service.BusName(NAME, bus)
ScreenSaver(bus)
print(f"{NAME} ready", flush=True)
GLib.MainLoop().run()
