package net.obdefen.myojiWorld;

public class ExpelResidentListActivity extends TemplateGameMainActivity {
}
