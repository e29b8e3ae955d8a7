package net.obdefen.myojiWorld;

public class RailwayActivity extends TemplateGameMainActivity {
}
